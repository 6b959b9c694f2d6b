/*
 * Actor that keeps its CombatScreen and paints through Actor, printing any paint exception instead
 * of throwing it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WarriorView extends Actor {
    public CombatScreen game;

    public void paint(Graphics g) {
        try {
            super.paint(g);
        } catch (Exception e) {
            System.out.println("error paint warrior "+e);
        }
    }

    public WarriorView(CombatScreen g) {
        game = g;
    }

}
