package race;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A set of sprite frames read from a packed resource file.
 * Pixels are stored as palette indices of 2, 3 or 4 bits and are decoded with the
 * 16-colour palettes in RaceCanvas.palettes. Depending on the format, the frames
 * are kept as packed pixel data, as decoded colour arrays or drawn into Images.
 */
public class SpriteSheet implements GameConstants {
  /**
   * Two entries mean every frame shares one size. A longer array holds one pair per frame.
   */
  public short dimensions[]; // width/height pairs
  public boolean transparent[]; // transparent
  public byte paletteIndices[]; // palette per frame
  public byte format; // format
  public short frames[][]; // decoded frames (colour values)
  public byte pixelData[][]; // the pixel data read from the file
  public Image images[]; // frames drawn into Images

  /**
   * Reads frameCount frames, after skipping the first indexBegin frames of the file.
   * Arrays with a single entry apply to every frame; longer arrays hold one entry per frame.
   * 
   * @param data Stream to read from, or null to open fileName.
   * @param fileName Resource path of the sprite file.
   * @param frameCount Number of frames to read.
   * @param indexBegin Number of frames to skip before reading.
   * @param paletteSelect Palette index of each frame.
   * @param transparency Transparency flag of each frame.
   * @param format Storage mode (bits 2-4) and pixel packing (bits 0-1).
   * @param sizes Width/height pairs of the frames.
   */
  public SpriteSheet(
      InputStream data,
      String fileName,
      short frameCount,
      short indexBegin,
      byte[] paletteSelect,
      boolean[] transparency,
      byte format,
      short[] sizes) 
  {

    // The passed arrays are held as they are. They are replaced below only when frames were
    // skipped and sizes are per frame.
    dimensions = sizes;
    this.format = format;
    paletteIndices = paletteSelect;
    transparent = transparency;

    // The stream must be positioned at frame indexBegin before any reader runs, because the
    // readers consume frames in sequence.
    try {
      // get data model reader
      if (data == null) {
        data = this.getClass().getResourceAsStream(fileName);
      }

      //skip the first indexBegin frames as their not part of this specific object
      skipFrames(data, indexBegin);
      
      //storage mode: packed pixel data, decoded colour arrays or Images
      if ((this.format & 0x1c) == 8) {
        // Bits 2-4 of format choose storage: 8 gives packed bytes, 16 gives decoded colour arrays,
        // any other value gives Images.
        readPixelData(data, frameCount, indexBegin);
      } else if ((this.format & 0x1c) == 16) {
        readDecodedFrames(data, frameCount, indexBegin);
      } else {
        readImages(data, frameCount, indexBegin, false);
      }
      //keep only the per-frame dimensions, palettes and transparency of the frames read
      if (dimensions.length > 2 && indexBegin != 0) {
        // After frames are skipped, entry i here is file frame i + indexBegin. This requires
        // paletteSelect and transparency to have per-frame entries whenever sizes does. With
        // indexBegin 0 the full arrays are kept, and their indexes already match.
        dimensions = new short[frameCount * 2];
        paletteIndices = new byte[frameCount];
        transparent = new boolean[frameCount];
        for (int i = 0; i < frameCount; i++) {
          dimensions[i * 2] = sizes[(i + indexBegin) * 2];
          dimensions[i * 2 + 1] = sizes[(i + indexBegin) * 2 + 1];
          paletteIndices[i] = paletteSelect[i + indexBegin];
          transparent[i] = transparency[i + indexBegin];
        }
      }
      // The stream is closed whenever fileName is given, including a stream the caller passed in.
      if (fileName != null) {
        data.close();
        data = null;
      }
    }
      catch (Exception ex) {}

  }

  /**
   * Decodes the packed pixel data of one frame into palette colours.
   * @param buffer Destination of the colours
   * @param im Frame index
   */
  public void decodeFrame(short[] buffer, byte im) {
    // buffer must hold the pixel count rounded up to the group size: 4, 8 or 2 pixels.
    int len = dimensions[0] * dimensions[1];

    if (dimensions.length > 2) {
      len = dimensions[im * 2] * dimensions[im * 2 + 1]; // per-frame dimensions
    }

    // For example, palette 4 uses entries 64 to 79.
    int delta = paletteIndices[0] * 16; // each palette holds 16 colours
    if (paletteIndices.length > 1) {
      delta = paletteIndices[im] * 16;
    }

    if ((format & 3) == 0) {
      // 2 bits per pixel, 4 pixels per byte
      for (int pix = 0, off = 0; pix < len; 
          pix += 4, off++)
      {
        // The byte is not masked. Only its low eight bits reach the & 3 masks, so sign extension
        // does not change the result.
        int bt = pixelData[im][off];
        
        // The leftmost pixel sits in the highest bits, so decoding runs from the low bits back to
        // the first pixel.
        buffer[pix + 3] = RaceCanvas.palettes[(bt & 3) + delta];
        bt >>= 2;

        buffer[pix + 2] = RaceCanvas.palettes[(bt & 3) + delta];
        bt >>= 2;

        buffer[pix + 1] = RaceCanvas.palettes[(bt & 3) + delta];
        bt >>= 2;

        buffer[pix] = RaceCanvas.palettes[(bt & 3) + delta];
      }
    } else if ((format & 3) == 1) {
      // 3 bits per pixel, 8 pixels in 3 bytes
      for (int pix = 0, off = 0; pix < len; 
          pix += 8, off += 3)
      {
        // 24 bits hold 8 pixels, with pixel 0 in the top 3 bits of the first byte. Pixel 2 spans
        // the low 2 bits of bt0 and the top bit of bt1. Pixel 5 spans the low bit of bt1 and the
        // top 2 bits of bt2.
        int bt0 = pixelData[im][off];
        int bt1 = pixelData[im][off + 1];
        int bt2 = pixelData[im][off + 2];

        buffer[pix + 7] = RaceCanvas.palettes[(bt2 & 7) + delta];
        bt2 >>= 3;
        
        buffer[pix + 6] = RaceCanvas.palettes[(bt2 & 7) + delta];

        buffer[pix + 5] = RaceCanvas.palettes[((bt2 >> 3) & 3 | (bt1 << 2) & 4) + delta];
        bt1 >>= 1;

        buffer[pix + 4] = RaceCanvas.palettes[(bt1 & 7) + delta];
        bt1 >>= 3;

        buffer[pix + 3] = RaceCanvas.palettes[(bt1 & 7) + delta];

        buffer[pix + 2] = RaceCanvas.palettes[((bt1 >> 3) & 1 | (bt0 << 1) & 6) + delta];
        bt0 >>= 2;

        buffer[pix + 1] = RaceCanvas.palettes[(bt0 & 7) + delta];
        bt0 >>= 3;

        buffer[pix] = RaceCanvas.palettes[(bt0 & 7) + delta];
      }
    } else {
    	int off = 0;
    	int bt;
    	int pix;
    	
      // 4 bits per pixel, 2 pixels per byte
    	for (pix = 0, off = 0; pix < len;  pix += 2, off++)
      {
        bt = pixelData[im][off];
        // Masking is needed here. Without it a byte of 0x80 or above gives a negative index from
        // bt >> 4.
        bt &= 0xff;
        buffer[pix] = RaceCanvas.palettes[(bt >> 4) + delta];
        buffer[pix + 1] = RaceCanvas.palettes[(bt & 0xf) + delta];
      }
    }
  }


  /**
   * Decodes one row of packed pixels into palette colours.
   * 
   * @param bytes Packed pixel data
   * @param rgb Destination of the colours
   * @param delta The palette index
   * @param width Number of pixels to decode
   * @param lineStart First pixel within the packed data
   * @param i Offset into rgb
   * @param type Pixel packing (bits 0-1)
   */
  public static void decodeBytes(
	      byte[] bytes,
	      short[] rgb,
	      int delta,
	      int width,
	      int lineStart,
	      int i,
	      byte type)
	  {
	    int len;
	    int pix;

	    // Callers pass a palette number, not an offset. It is scaled by 16 here, whereas
	    // decodeFrame scales its own.
	    delta *= 16;

	    // lineStart is a pixel index turned into a byte offset: >> 2, (>> 3) * 3 or >> 1. It must
	    // fall on a group boundary; for example, pixel 16 at 3 bits per pixel is byte 6.
	    if ((type & 3) == 0) //type of pixel data
	    {
	      // 2 bits per pixel
	      for (pix = 0, len = width, lineStart >>= 2;
	           pix < len;   
	           pix += 4, lineStart++)
	      {
	        // Pixels are written in whole groups, so rgb needs room for width rounded up to the
	        // group size past i.
	        int bt = bytes[lineStart] & 0xff;
	        
	        rgb[i + pix + 3] = RaceCanvas.palettes[(bt & 3) + delta];
	        bt >>= 2;
	        
	        rgb[i + pix + 2] = RaceCanvas.palettes[(bt & 3) + delta];
	        bt >>= 2;
	        
	        rgb[i + pix + 1] = RaceCanvas.palettes[(bt & 3) + delta];
	        bt >>= 2;
	        
	        rgb[i + pix] = RaceCanvas.palettes[(bt & 3) + delta];
	      }
	      
	    } else if ((type & 3) == 1) 
	    {
	      // 3 bits per pixel, 8 pixels in 3 bytes
	      for (pix = 0, len = width, lineStart = (lineStart >> 3) * 3;
	          pix < len;   // width of the image
	          pix += 8, lineStart += 3)
	      {
	        int bt0 = bytes[lineStart] & 0xff;
	        int bt1 = bytes[lineStart + 1] & 0xff;
	        int bt2 = bytes[lineStart + 2] & 0xff;
	        
	        rgb[i + pix + 7] = RaceCanvas.palettes[(bt2 & 7) + delta];
	        bt2 >>= 3;
	        
	        rgb[i + pix + 6] = RaceCanvas.palettes[(bt2 & 7) + delta];
	        
	        rgb[i + pix + 5] = RaceCanvas.palettes[((bt2 >> 3) & 3 | (bt1 << 2) & 4) + delta];
	        bt1 >>= 1;
	        
	        rgb[i + pix + 4] = RaceCanvas.palettes[(bt1 & 7) + delta];
	        bt1 >>= 3;
	        
	        rgb[i + pix + 3] = RaceCanvas.palettes[(bt1 & 7) + delta];
	        
	        rgb[i + pix + 2] = RaceCanvas.palettes[((bt1 >> 3) & 1 | (bt0 << 1) & 6) + delta];
	        bt0 >>= 2;
	        
	        rgb[i + pix + 1] = RaceCanvas.palettes[(bt0 & 7) + delta];
	        bt0 >>= 3;
	        
	        rgb[i + pix] = RaceCanvas.palettes[(bt0 & 7) + delta];
	      }
	    } else
	    {
	      lineStart >>= 1;
	      len = width;
	      
	      for (pix = 0; pix < len;  pix += 2, lineStart++) {
	        // 4 bits per pixel
	        int bt = bytes[lineStart] & 0xff;
	        rgb[i + pix] = RaceCanvas.palettes[((bt & 0xff) >> 4) + delta];
	        rgb[i + pix + 1] = RaceCanvas.palettes[(bt & 0xf) + delta];
	      }
	    }
	  }

  /**
   * Calls decodeFrame for frameCount frames starting at frameFirst and keeps the
   * results in the frames array.
   * 
   * @param frameFirst First frame
   * @param frameCount Number of frames to decode
   */
  public void decodeFrames(byte frameFirst, byte frameCount) {
    // frameFirst counts from the first frame held in pixelData, not from the start of the file.
    frames = new short[frameCount][];
    for (int i = 0; i < frameCount; i++) {
      int len = dimensions[0] * dimensions[1];

      if (dimensions.length > 2) {
        len = dimensions[(i + frameFirst) * 2] * dimensions[(i + frameFirst) * 2 + 1];
      }

      frames[i] = new short[len];
      decodeFrame(frames[i], (byte)(i + frameFirst));
    }

  }

  /**
   * Reads the packed pixel data of the given number of frames.
   * A frame takes #pixels/4 bytes at 2 bits per pixel, #pixels/8*3 bytes at
   * 3 bits per pixel and #pixels/2 bytes at 4 bits per pixel.
   * 
   * @param data Data
   * @param frames Number of frames
   * @param frameFirst First frame
   * @exception Exception 
   */
  private void readPixelData(InputStream data, short frames, short frameFirst) throws Exception
  {
    DataInputStream input = new DataInputStream(data);
    // Bytes per frame are (pixels >> shift) * multiplier: >> 2 * 1, >> 3 * 3 or >> 1 * 1. For
    // example, an 8x16 frame at 2 bits per pixel is 32 bytes.
    pixelData = new byte[frames][];

    int deltaOffset = 1;
    int deltaSize = 1;

    if ((format & 3) == 1) 
    {
      deltaOffset = 3;
      deltaSize = 3;
    } else if ((format & 3) == 0) {
      deltaOffset = 2;
      deltaSize = 1;
    }

    for (int i = 0; i < frames; i++) {
      int len = dimensions[0] * dimensions[1];

      if (dimensions.length > 2) {
        len = dimensions[(i + frameFirst) * 2] * dimensions[(i + frameFirst) * 2 + 1];
      }
      pixelData[i] = new byte[(len >> deltaOffset) * deltaSize];
      input.readFully(pixelData[i]); //fill that byte array
    }

  }

  /**
   * Reads the given number of frames row by row and decodes them
   * into colour arrays with decodeBytes.
   * 
   * @param data Data
   * @param frames Number of frames
   * @param frameFirst First frame
   * @exception Exception
   */
  private void readDecodedFrames(InputStream data, short frames, short frameFirst)
      throws Exception {
    DataInputStream input = new DataInputStream(data);
    this.frames = new short[frames][];

    int deltaOffset = 1;
    int deltaSize = 1;

    //bytes per row depend on the pixel packing
    if ((format & 3) == 1) {
      deltaOffset = 3;
      deltaSize = 3;
    } else if ((format & 3) == 0) {
      deltaOffset = 2;
      deltaSize = 1;
    }

    for (int i = 0; i < frames; i++) {
      //for each frame, load its width/height and its palette index
      int width = dimensions[0], height = dimensions[1];

      if (dimensions.length > 2) {
        width = dimensions[(i + frameFirst) * 2];
        height = dimensions[(i + frameFirst) * 2 + 1];
      }

      this.frames[i] = new short[width * height];

      byte paletteIndex = paletteIndices[0];
      if (paletteIndices.length > 1) {
        paletteIndex = paletteIndices[i + frameFirst];
      }

      //one packed row, decoded into its place in the frame
      byte bitmap[] = new byte[(width >> deltaOffset) * deltaSize];
      for (int k = 0; k < height; k++) {
 
        input.readFully(bitmap);
        // width * k is where row k starts within the frame.
        decodeBytes(bitmap, this.frames[i], paletteIndex, width, 0, width * k, format);
      }
    }
  }

  /**
   * Reads the given number of frames row by row and draws them into Images
   * with DirectGraphics.
   * 
   * @param data Model data
   * @param numFrames Number of frames
   * @param frameFirst First frame
   * @param reuse True to draw into the existing images array
   * @exception Exception
   */
  private void readImages(InputStream data, short numFrames, short frameFirst, boolean reuse)
      throws Exception {
    DataInputStream input = new DataInputStream(data);
    int width, height, deltaSize = 1, deltaOffset = 1;

    // create the images to hold the new scene
    if (!reuse) {
      images = new Image[numFrames];
    }

    // parse the type of image
    if ((format & 3) == 1) {
      deltaOffset = 3;
      deltaSize = 3;
    } else if ((format & 3) == 0) {
      deltaOffset = 2;
      deltaSize = 1;
    }

    // buffers for the direct rendering operations
    short backbuffer[] = null;
    byte buffer[] = null;

    for (int m = 0; m < numFrames; m++) {
      // dimensions
      width = dimensions[0];
      height = dimensions[1];

      if (dimensions.length > 2) {
    	  	width = dimensions[(m + frameFirst) * 2];
    	  	height = dimensions[(m + frameFirst) * 2 + 1];
      }

      DirectGraphics dg;

      if (!reuse) { //if this is not an update
        // Created fully transparent (ARGB 0), so pixels drawn with transparency leave the
        // background see-through.
        images[m] = com.nokia.mid.ui.DirectUtils.createImage(width, height, 0x00000000); 
        dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(images[m].getGraphics());
      } else
    	  //draw over the images already created
        dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(images[m + frameFirst].getGraphics()); //just an update

      //color
      int delta = paletteIndices[0];
      if (paletteIndices.length > 1) {
        delta = paletteIndices[m + frameFirst];
      }

      //transparency
      boolean tp = transparent[0];
      if (transparent.length > 1) {
        tp = transparent[m + frameFirst];
      }

      //one packed row and its decoded colours
      buffer = new byte[(width >> deltaOffset) * deltaSize];
      // Allocated per frame, because width can differ from frame to frame.
      backbuffer = new short[width];

      // fetch one scan line of data from the stream
      for (int n = 0; n < height; n++) {
        input.readFully(buffer);
        decodeBytes(buffer, backbuffer, delta, width, 0, 0, format);
        // 4444 is DirectGraphics' 16-bit ARGB 4-4-4-4 type, so palette entries are in that format.
        // Each pass draws one row at y = n.
        dg.drawPixels(backbuffer, tp, 0, width, 0, n, width, 1, 0, 4444);
      }
      dg = null;
      backbuffer = null;
      buffer = null;
    }

  }

  /**
   * Skips the packed data of the first indexBegin frames.
   * 
   * @param data InputSteam
   * @param indexBegin Number of frames to skip
   * @exception Exception
   */
  private void skipFrames(InputStream data, short indexBegin) throws Exception {
    DataInputStream input = new DataInputStream(data);
    int deltaOffset = 1, deltaSize = 1;
    int k, len;

    if ((format & 3) == 1) {
      deltaOffset = 3;
      deltaSize = 3;
    } else if ((format & 3) == 0) {
      deltaOffset = 2;
      deltaSize = 1;
    }

    for (k = 0; k < indexBegin; k++) {
      len = dimensions[0] * dimensions[1];

      if (dimensions.length > 2) {
        len = dimensions[k * 2] * dimensions[k * 2 + 1];
      }

      // The full dimensions array is still in place here, so frame k's own size is used.
      input.readFully(new byte[(len >> deltaOffset) * deltaSize]);
    }
  }
}
