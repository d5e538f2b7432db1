/*
 * Starts the game on the wrapper MIDlet and keeps the shared display, graphics, canvas and image
 * tables in statics for the other classes. startApp builds the canvas and starts its thread once,
 * and pause and destroy forward to that canvas. allocateImages sizes the shared images and
 * imageFlags tables, and loadImageFrames decodes packed image records into any such pair of
 * arrays. A small set of settings lives in the bits of flagMask.
 */
package app;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public class GMIDlet implements Wrapped {
	public static final byte[] keyTable = new byte[15];
	
	public static GMIDlet instance;
	
	public static Image[] spareImages;
	public static byte[] spareFlags;
	public static Display display;
	public static Graphics graphics;
	public static MainCanvas canvas;
	
	public void startApp() {
		instance = this;
		// The null check makes a later startApp, such as a resume after pauseApp, reuse the
		// running canvas instead of building a second canvas and thread.
		if (display == null) {
			display = Display.getDisplay(WrapperMIDlet.getInstance());
			canvas = new GameScreen2();
			GMIDlet.display.setCurrent(GMIDlet.canvas);
			canvas.startThread();
		}
	}
	
	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean arg0) {
		canvas.finish();
	}
	
	public static Image[] images;
	public static byte[] imageFlags;

	public static void allocateImages(int count) {
		images = new Image[count];
		imageFlags = new byte[images.length];
	}
	
	// Reads a base image followed by per-frame patches (offset/value pairs applied to the base data).
	public static void loadImageFrames(DataInputStream input, Image[] images, byte[] flags, int index, int frame) {
		Image image;
		byte[] data;
		try {
			short frameMask = 0;
			// A record is a format byte, a short data length, the base image bytes and, when
			// format bit 2 is set, a short frame count followed by one patch list for each frame
			// after the first. Without bit 2 the image has one frame, so any requested frame
			// becomes 0.
			byte format = input.readByte();
			int dataSize = input.readShort();
			boolean static_ = false;
			if ((format & 2) == 0) {
				frame = 0;
				static_ = true;
			}
			// An empty record returns before flags[index] is written.
			if (dataSize == 0) {
				return;
			}
			data = new byte[dataSize];
			input.readFully(data);
			short frameCount = 1;
			if (!static_) {
				frameCount = input.readShort();
			}
			byte[] frameData;
			if (frame < 0) {
				// load every frame
				int i = index;
				frameData = new byte[dataSize];
				for (int f = 0; f < frameCount; f++){
					frameMask = (short) (frameMask | (1 << (f + 8)));
					// Each frame starts again from the base bytes, so patches do not build on
					// earlier frames.
					System.arraycopy(data, 0, frameData, 0, data.length);
					if (f > 0) {
						// The patch count is a byte, where 0 means a short count follows; each
						// patch is a short offset and a byte value.
						int length = input.readUnsignedByte();
						if (length == 0) {
							length = input.readShort();
						}
						for (int p = 0; p < length; p++) {
							frameData[input.readShort()] = input.readByte();
						}
					}
					if (images[i] == null) {
						images[i] = Image.createImage(frameData, 0, frameData.length);
						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
						}
					}
					i++;
				}
			} else {
				// load only the requested frame, skipping the patches of the others
				int pointer = 0;
				if (frame > 0) {
					// Patch records are 3 bytes each, so earlier frames are skipped as count times
					// three. For frameCount 4 and frame 2 this skips frame 1, applies frame 2, and
					// the trailing loop skips frame 3, leaving the stream at the next record.
					while (++pointer < frame) {
						int skip = input.readUnsignedByte();
						if (skip == 0) {
							skip = input.readShort();
						}
						input.skipBytes(skip * 3);
					}
					int length = input.readUnsignedByte();
					if (length == 0) {
						length = input.readShort();
					}
					for (int p = 0; p < length; p++) {
						data[input.readShort()] = input.readByte();
					}
				}
				frameMask = (short) (frameMask | (1 << (frame + 8)));
				if (images[index + frame] == null) {
					image = Image.createImage(data, 0, data.length);
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}
					images[index + frame] = image;
				}
				while (++pointer < frameCount) {
					int skip = input.readUnsignedByte();
					if (skip == 0) {
						skip = input.readShort();
					}
					input.skipBytes(skip * 3);
				}
			}
			flags[index] = (byte) frameCount;
			flags[index] = (byte) (flags[index] | frameMask);
			if ((format & 4) != 0) {
				flags[index] = (byte) (flags[index] | 1 << 7);
			}
		} catch (Throwable undeclared$) {
			throw sneakyThrow(undeclared$);
		}
	}

	public static byte flagMask = 39;
	
	public static void setFlag(int flag, int state) {
		// Any nonzero state for a one-bit flag becomes all ones, so flag & state keeps just the
		// flag's bits; for field 3 the state is written as a number. Example: flagMask 39 and
		// setFlag(3, 2) give (~3 & 39) | 2 = 38.
		if (flag != 3 && state != 0)
			state = -1;
		flagMask = (byte) (~flag & flagMask | flag & state);
	}
	
	public static int getFlag(int i) {
		// Field 3 returns its value from 0 to 3; any other flag gives 1 when one of its bits is
		// set.
		if (i == 3) {
			return flagMask & 3;
		}
		if ((i & flagMask) > 0) {
			return 1;
		}
		return 0;
	}

	public static void playErrorTone() {
		try {
			// MIDI note 69 for 500 ms at volume 100; failures are ignored so the caller goes on.
			Manager.playTone(69, 500, 100);
		} catch (Exception e) {
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
