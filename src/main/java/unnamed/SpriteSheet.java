package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/* 
	 * Shared buffer for converting indexed frames to RGB images.
	 * Only one frame is converted at a time, so the buffer only has to
	 * hold the largest registered frame.
	 */
	private static byte[] pixelBuffer;
	/**
	 * Each slot holds one registered frame size, and 0 marks a free slot. At most 128 sizes can be
	 * registered at once, because the search loops below have no bound of their own.
	 */
	private static short[] bufferSizes = new short[128];

	// A positive size registers a buffer size, a negative one unregisters it.
	private static void updateBufferSize(int size){
		if(size > 0){
			// Find an empty position in the static array.
			for(short i = 0, len = (short)size; ; i++){
				if(bufferSizes[i] == 0){
					bufferSizes[i] = len;

					if(pixelBuffer != null && pixelBuffer.length >= len)
						break;

					pixelBuffer = new byte[len];

					break;
				}
			}
		}else{
			// The size must match a registered value exactly, or the search runs on past the
			// array.
			for(short i = 0, len = (short)-size; ; i++){
				if(bufferSizes[i] == len){
					bufferSizes[i] = 0;

					// Get the maximum value of the array.
					len = 0;
					for(short j = 0; j < bufferSizes.length; j++)
						if(bufferSizes[j] > len)
							len = bufferSizes[j];

					// The buffer shrinks only when the largest remaining size is below its current
					// length, so it never holds less than any registered size.
					if(len == 0)
						pixelBuffer = null;
					else if(len < pixelBuffer.length){
						pixelBuffer = null;
						pixelBuffer = new byte[len];
					}

					break;
				}
			}
		}
	}

	/** 
	 * Formats:<P>
	 * 00:single PNG file,<P>
	 * 01:raw RGB frames,<P>
	 * 02:indexed4,<P>
	 * 03:indexed2<P>
	 * 04:PNG<P>
	 */
    private int format;

	private Image[] frames = null;
	private byte[][] frameData = null;	// Holds the compressed data for all frames.

    private short[] widths = null;
    private short[] heights = null;

    private byte[] palette = null;
    private byte[] cachedFlags = null;	// Stores the transform each cached frame was decoded for; flips are applied when drawn.
	private int maxFrameSize;
	private int frameCount;

	private int[] offsets = {0, 0, 0, 0, 0};

	private boolean cacheEnabled = false;

    public SpriteSheet(String filename) throws Exception{
		this(filename, 0);
    }

    public SpriteSheet(String filename, int enableTransforms) throws Exception{
        
		// A sprite sheet resource file.
		if(filename.endsWith(".mbi")){
			DataInputStream stream = GameUtil.openResource(filename);
			
			try{
				load(stream, enableTransforms);
			}finally{
				stream.close();
			}
		}else{	// If the filename is NOT the name of a sprite sheet resource file, assume the first parameter is a PNG filename.
			// Single frame.
			format = 0;
			frameCount = 1;
			this.frames = new Image[1];
			this.frames[0] = Image.createImage("/" + filename + ".png");
			widths = new short[]{ (short)frames[0].getWidth() };
			heights = new short[]{ (short)frames[0].getHeight() };
		}

    }

    public SpriteSheet(DataInputStream stream) throws Exception{
        this(stream, 0);
    }

    public SpriteSheet(DataInputStream stream, int enableTransforms) throws Exception{
        load(stream, enableTransforms);
    }

    public final void release(){
		// Frees this sheet's slot in the shared buffer's size list.
		if(frameData != null)
			updateBufferSize(-maxFrameSize);
        this.frames = null; this.frameData = null; this.widths = null; this.heights = null; this.palette = null; this.cachedFlags = null; this.offsets = null;
    }

	private void load(DataInputStream stream, int enableTransforms) throws Exception{
        format = stream.readByte();
		frameCount = stream.readShort();

        // Determine frame index offsets for the transformed frame groups.
		int spaceNeeded = 0;
        if(enableTransforms != 0){
            if(((enableTransforms & 2) == 2)){
                this.offsets[1] = ++spaceNeeded;
            }
            if((enableTransforms & 4) == 4){
                this.offsets[2] = ++spaceNeeded;
            }
            if((enableTransforms & 8) == 8){
                this.offsets[3] = ++spaceNeeded;
            }
            if((enableTransforms & 16) == 16){
                this.offsets[4] = ++spaceNeeded;
            }
            

            for(int i = 0; i < 5; i++){
                // Each enabled transform gets its own group of frames after the base group. For
                // example, 40 frames with flags 2|8 give offsets[1]=1 and offsets[3]=2. These are
                // multiplied by 40/3=13, giving 13 and 26. offsets[0] always stays 0.
                this.offsets[i] *= frameCount/(spaceNeeded + 1);
            }
        }



        widths = new short[frameCount];
        heights = new short[frameCount];

		switch(this.format){
            case 04: {// PNG
				frames = new Image[frameCount];
				// Read frames description.
				int[] length = new int[frameCount];
				for(int i = 0; i < frameCount; i++){
					// Each PNG length is a signed short, so one frame's data must be under 32768
					// bytes.
					length[i] = stream.readShort();
				}
				for(int i = 0; i < frameCount; i++){
					byte[] pngData = new byte[length[i]];
					stream.readFully(pngData);
					frames[i] = Image.createImage(pngData, 0, pngData.length);
					widths[i] = (short)frames[i].getWidth();
					heights[i] = (short)frames[i].getHeight();
				}
			} break;
            case 01: // raw RGB frames
				frames = new Image[frameCount];
				// Read frames description.
				for(int i = 0; i < frameCount; i++){
                    widths[i] = stream.readShort();
                    heights[i] = stream.readShort();
				}
				for(int i = 0; i < frameCount; i++){
					// Raw frames store one byte per pixel.
					byte[] rgbBuffer = new byte[widths[i] * heights[i]];
					stream.readFully(rgbBuffer);
					frames[i] = com.siemens.mp.ui.Image.createRGBImage(rgbBuffer, widths[i], heights[i], 5);
				}
            	break;
            case 03: // indexed 2bpp
            case 02: // indexed 4bpp
				// The palette holds one byte per index: 4 entries for 2bpp, 16 for 4bpp.
				byte[] newPalette = new byte[format == 03 ? 4 : 16];
				stream.readFully(newPalette);
				setPalette(newPalette);
				
				this.frameData = new byte[frameCount][];
				
				// Read frames description.
				for(int i = 0; i < frameCount; i++){
					widths[i] = stream.readShort();
					heights[i] = stream.readShort();
				}
				int pixelsPerByte = (format == 03 ? 4 : 2);
				// Read compressed image data
				for(int i = 0; i < frameCount; i++){
					int p = widths[i] * heights[i];
					if(p > maxFrameSize)
						maxFrameSize = p;
					// This is the packed length rounded up. For example, 15 pixels at 4bpp take
					// 15/2+1=8 bytes.
					frameData[i] = new byte[p/pixelsPerByte + (p % pixelsPerByte == 0 ? 0 : 1)];
					stream.readFully(this.frameData[i]);
				}

				// Update size of the shared pixel buffer. Unpacking writes every pixel of the last
				// byte, so it needs up to pixelsPerByte - 1 bytes past the largest frame.
				updateBufferSize(maxFrameSize += pixelsPerByte - 1);
                
                break;
            
            default:
        }
	}

    public final void setPalette(byte[] palette){
		switch(format){
			case 01:
				break;
			case 02:
			case 03:
				// Cached frames were decoded with the old palette, so they must be dropped before
				// the palette is replaced.
				this.clearCache();
				this.palette = palette;
				break;
			case 04:
				break;
		}
    }

	public final void clearCache(){
		if(cacheEnabled){
			for(int i = 0; i < this.frameCount; i++){
				frames[i] = null;
			}
		}
	}

	public final int getFrameCount(){
		return this.frameCount;
	}

	public final int getWidth(){
		return getFrameWidth(0);
	}

	public final int getHeight(){
		return getFrameHeight(0);
	}

	public final void draw(Graphics graphics, int x, int y, int anchor, int transform){
        drawFrame(graphics, 0, x, y, anchor, transform);
    }


    public final int getFrameWidth(int frameNo){
        return widths[frameNo];
    }

    public final int getFrameHeight(int frameNo){
        return heights[frameNo];
    }

    public final void drawFrame(Graphics graphics, int frameNo, int x, int y, int anchor, int transform){
        // Select the frame group belonging to the transform.
        if(transform != 0){
            // The transform picks a frame group; values not listed leave frameNo unchanged.
            // Transform 1 keeps the base group because offsets[0] is 0.
            switch(transform){
                case 1:
                    frameNo += this.offsets[0];
                    break;
                case 2:
                    frameNo += this.offsets[1];
                    break;
                case 4:
                    frameNo += this.offsets[2];
                    break;
                case 8:
                    frameNo += this.offsets[3];
                    break;
                case 16:
                    frameNo += this.offsets[4];
                    break;
                default:
                    break;
            }
        }

		Image frame;

		// Decompress frame image if necessary.
		if(format != 02 && format != 03){
			frame = frames[frameNo];
		}else if(cacheEnabled && frames[frameNo] != null && cachedFlags[frameNo] == transform){
			frame = frames[frameNo];
		}else{
			byte[] d = frameData[frameNo];
			
			if(format == 02){
				// Expand 4-bit palette indexes.
				for(int i, j = (i = d.length) * 2; --i >= 0;){
					pixelBuffer[--j] = palette[d[i] & 0x0F];
					pixelBuffer[--j] = palette[(d[i] >> 4) & 0x0F];
				}
			}else{
				// Expand 2-bit palette indexes.
				for(int i, j = (i = d.length) * 4; --i >= 0;){
					pixelBuffer[--j] = palette[d[i] & 0x03];
					pixelBuffer[--j] = palette[(d[i] >> 2) & 0x03];
					pixelBuffer[--j] = palette[(d[i] >> 4) & 0x03];
					pixelBuffer[--j] = palette[(d[i] >> 6) & 0x03];
				}
			}

			try{
				frame = com.siemens.mp.ui.Image.createRGBImage(pixelBuffer, widths[frameNo], heights[frameNo], 5);
			}catch(Exception e){
				frame = null;
			}

			if(cacheEnabled){
				// Cache the decoded frame together with its transform.
				frames[frameNo] = frame;
				cachedFlags[frameNo] = (byte)transform;
			}
		}

        // Mirror the frame horizontally, if needed.
        if((transform & 1) == 1){
            com.siemens.mp.ui.Image.mirrorImageHorizontally(frame);
        }
        // Mirror the frame vertically, if needed.
        if((transform & 2) == 2){
            com.siemens.mp.ui.Image.mirrorImageVertically(frame);
        }

		graphics.drawImage(frame, x, y, anchor);

        // Restore the frame after flip
        if((transform & 1) == 1){
            com.siemens.mp.ui.Image.mirrorImageHorizontally(frame);
        }
        if((transform & 2) == 2){
            com.siemens.mp.ui.Image.mirrorImageVertically(frame);
        }

    }
}
