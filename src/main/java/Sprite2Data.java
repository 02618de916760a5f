/*
 * Builds a sprite from a binary stream: a header with frame count, bounding box and option chunks,
 * then for each frame an offset, per-frame chunks and stripped PNG data that readStrippedImage
 * rebuilds into a decodable image. When several palettes are supplied, every image is decoded once
 * per palette, and the extra results fill alternate-color instances in altColors that share this
 * instance's geometry arrays. Callers address frames 1-based, with a negative number meaning
 * mirrored; paint, getPixel and the rectangle lookups turn that into an index and fall back from
 * frameBoxes to box. Loading spends the loadProgress budget through Screen.advanceProgress as data
 * is read and decoded.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite2Data {
	/**
	 * These values equal the MIDP Sprite TRANS_* transform constants, so MIRROR can be passed
	 * directly as the transform argument of Graphics.drawRegion and Image.createImage.
	 */
	static final byte MIRROR_ROTATE180 = 1;
	static final byte MIRROR = 2;
	static final byte ROTATE180 = 3;
	static final byte MIRROR_ROTATE270 = 4;
	static final byte ROTATE90 = 5;
	static final byte ROTATE270 = 6;
	static final byte MIRROR_ROTATE90 = 7;
	
	/**
	 * Chunk ids are read as signed bytes; negative ids are followed by a two-byte length and
	 * non-negative ids by a one-byte length.
	 */
	private static final int CHUNK_ID_COLLISION = 1;
	private static final int CHUNK_ID_REFERENCE_POINTS = 2;
	private static final int CHUNK_ID_INDEXED_SPRITE = 3;
	private static final int CHUNK_ID_INDEXED_DIMS = 4;
	private static final int CHUNK_ID_UNPACK_FRAMES_HINT = 5;
	private static final int CHUNK_ID_EXTERNAL_PALETTE = 6;
	private static final int CHUNK_ID_COLLISION_LARGE = 8;
	private static final int CHUNK_ID_FRAME_SEQUENCES = -1;
	private static final int CHUNK_ID_PALETTE = -2;
	private static final int CHUNK_ID_CHARACTER_MAP = -3;
	private static final int CHUNK_ID_MIRROR = -4;
	private static final int CHUNK_ID_MIRRORLIST = -5;
	private static final int CHUNK_ID_REFERENCE_POINTS_LARGE = -8;

	/**
	 * 25 bytes is a complete IHDR chunk: 4 length, 4 type, 13 data and 4 CRC. PALETTE_OFFSET is
	 * therefore 8 + 25 = 33, where the palette chunk starts in a rebuilt buffer.
	 */
	private static final int PNG_IHDR_SIZE = 25;
	private static final byte[] PNG_SIGNATURE = { (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
	private static final byte[] PNG_IEND = { 0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte)0xAE, 0x42, 0x60, (byte)0x82 };
	private static final int PALETTE_OFFSET = PNG_SIGNATURE.length + PNG_IHDR_SIZE;

	/**
	 * Holds one instance per palette after the first; _load fills their frames and points their
	 * geometry fields at this instance's arrays.
	 */
	Sprite2Data[] altColors = null;

	private Image[] frames = null;
	private Image[] mirroredFrames = null;
	/**
	 * Rectangle as {x, y, width, height}; it is Screen.NULL_RECT when the header gives a zero
	 * width or height.
	 */
	short[] box = null;
	/**
	 * One rectangle per frame; a null entry means the frame uses box, and Screen.NULL_RECT marks a
	 * frame with no image data.
	 */
	private short[][] frameBoxes = null;
	private short[][] collisionBoxes = null;
	private short[] defaultCollisionBox = null;
	/**
	 * One byte array per sequence, with ticksPerFrame at the same index; a sequence of length zero
	 * is stored as null.
	 */
	byte[][] frameSequences = null;
	byte[] ticksPerFrame = null;
	short[][] refPoints = null;
	private short[][][] frameRefPoints = null;
	int frameCount = 0;
	
	/**
	 * Cell width and height when frames[0] holds every frame as a grid; unpackFrames sets it back
	 * to null once the frames are sliced.
	 */
	private short[] indexedFrameSize = null;
	/**
	 * Only filled when an indexed sprite is kept packed.
	 */
	private int[] indexedFrameOffsets = null;

	/**
	 * Static, so it keeps the character map from the most recent load that contained one.
	 */
	static String loadedCharMap = null;

	private void _load(InputStream stream, byte[][] palettes, int loadProgress) throws IOException {
		Screen.watchdog = 0;
		int altColorCount = (palettes == null) ? 1 : palettes.length;
		frameCount = Storage.readUnsignedByte(stream);		
		short boxWidth = (short) Storage.readUnsignedShort(stream);
		short boxHeight = (short) Storage.readUnsignedShort(stream);
		// Both sides must be non-zero for a real box, e.g. 32x0 becomes NULL_RECT.
		box = ((boxWidth == 0) || (boxHeight == 0)) ? Screen.NULL_RECT : new short[] {0,0,boxWidth,boxHeight};
		int loadOptions = Storage.readUnsignedByte(stream);
		byte[] palette = null;
		boolean unpackFramesHint = true;
		
		// Chunks that are not recognized are skipped by their length, so the stream stays aligned
		// with the frame data that follows.
		for (int i = 0; i < loadOptions; i++) {
			byte id = (byte) stream.read();
			int len = (id < 0) ? Storage.readUnsignedShort(stream) : Storage.readUnsignedByte(stream);
			if (id == CHUNK_ID_INDEXED_SPRITE) {
				indexedFrameSize = new short[2];
				indexedFrameSize[0] = Storage.readUnsignedByte(stream);
				indexedFrameSize[1] = Storage.readUnsignedByte(stream);
			} else if (id == CHUNK_ID_REFERENCE_POINTS) {
				refPoints = new short[len/2][2];
				for (int j = 0; j < refPoints.length; j++) {
					refPoints[j][0] = Storage.readUnsignedByte(stream);
					refPoints[j][1] = Storage.readUnsignedByte(stream);
				}
			} else if (id == CHUNK_ID_REFERENCE_POINTS_LARGE) {
				refPoints = new short[len/4][2];
				for (int j = 0; j < refPoints.length; j++) {
					refPoints[j][0] = (short) Storage.readUnsignedShort(stream);
					refPoints[j][1] = (short) Storage.readUnsignedShort(stream);
				}
			} else if (id == CHUNK_ID_COLLISION) {
				defaultCollisionBox = new short[4];
				defaultCollisionBox[0] = Storage.readUnsignedByte(stream);
				defaultCollisionBox[1] = Storage.readUnsignedByte(stream);
				defaultCollisionBox[2] = Storage.readUnsignedByte(stream);
				defaultCollisionBox[3] = Storage.readUnsignedByte(stream);
			} else if (id == CHUNK_ID_COLLISION_LARGE) {
				defaultCollisionBox = new short[4];
				defaultCollisionBox[0] = (short) Storage.readUnsignedShort(stream);
				defaultCollisionBox[1] = (short) Storage.readUnsignedShort(stream);
				defaultCollisionBox[2] = (short) Storage.readUnsignedShort(stream);
				defaultCollisionBox[3] = (short) Storage.readUnsignedShort(stream);
			} else if (id == CHUNK_ID_FRAME_SEQUENCES) {
				int frameSequenceCount = Storage.readUnsignedByte(stream);
				ticksPerFrame = new byte[frameSequenceCount];
				frameSequences = new byte[frameSequenceCount][];
				for (int j = 0; j < frameSequenceCount; j++) {
					ticksPerFrame[j] = (byte) Storage.readUnsignedByte(stream);
					int frameSequenceLen = Storage.readUnsignedByte(stream);
					if (frameSequenceLen > 0) {
						frameSequences[j] = new byte[frameSequenceLen];
						Storage.readArray(stream, frameSequences[j], 0, frameSequences[j].length, 0);
					} else {
						frameSequences[j] = null;
					}
				}
			} else if (id == CHUNK_ID_PALETTE) {
				palette = new byte[len];
				Storage.readArray(stream, palette, 0, palette.length, 0);
			} else if (id == CHUNK_ID_UNPACK_FRAMES_HINT) {
				unpackFramesHint = true;
			} else if (id == CHUNK_ID_EXTERNAL_PALETTE) {
				int altColorIndex = Storage.readUnsignedByte(stream);
				int externalPaletteSize = Storage.readUnsignedShort(stream);
				if (palettes == null) {
					throw new IllegalArgumentException("Palette error");
				}
				for (int j = 0; j < palettes.length; j++) {
					if (palettes[j].length != externalPaletteSize) {
						throw new IllegalArgumentException("Palette size error");
					}
				}
			} else if (id == CHUNK_ID_CHARACTER_MAP) {
				// Little-endian UTF-16 characters
				StringBuffer m = new StringBuffer(len >> 1);
				for (int j = 0; j < len; j+=2) {
					// Low byte first: the bytes 0x41, 0x00 give 0x0041, the character 'A'.
					m.append((char) (stream.read() + (stream.read() << 8)));
				}
				loadedCharMap = m.toString();
			} else {
				Storage.skip(stream, len);
			}
		}
		
		// A packed indexed sprite needs only one slot for its shared image; every other case gets
		// one image slot per frame.
		frames = new Image[(indexedFrameSize != null && !unpackFramesHint) ? 1 : frameCount];

		// Each alternate instance gets an image array of the same length, filled in step with this
		// one.
		if (altColorCount > 1) {
			altColors = new Sprite2Data[altColorCount - 1];
			for (int i = 0; i < altColors.length; i++) {
				altColors[i] = new Sprite2Data();
				altColors[i].frames = new Image[frames.length];
			}
		}
		Image[] imageAltColors = null;
		if ((palettes != null) && (palettes.length > 1)) {
			imageAltColors = new Image[palettes.length - 1];
		}

		frameBoxes = new short[frameCount][];
		for (int k = 0; k < frameBoxes.length; k++) {
			frameBoxes[k] = null;
		}

		// The budget is split evenly over the frames still to come, e.g. 90 over 3 frames gives
		// 30, then 60/2 = 30, then 30/1 = 30. An indexed sprite reads image data only for frame 0,
		// so that frame takes the whole budget.
		int progressRemaining = loadProgress;		
		for (int i = 0; i < frameCount; i++) {
			int frameProgress = (indexedFrameSize == null) ? progressRemaining / (frameCount - i) : progressRemaining;
			progressRemaining -= frameProgress;
			int x = Storage.readUnsignedByte(stream);
			int y = Storage.readUnsignedByte(stream);
			// A non-zero offset creates a rectangle now; its width and height are filled in later
			// from a dimension chunk or from the decoded image.
			if ((x | y) != 0) {
				frameBoxes[i] = new short[] {(short)x, (short)y, 0, 0};
			}
			short[] coll = null;
			int chunkCount = Storage.readUnsignedByte(stream);
			for (int k = 0; k < chunkCount; k++) {
				byte id = (byte) stream.read();
				int len = (id < 0) ? Storage.readUnsignedShort(stream) : Storage.readUnsignedByte(stream);
				// Dimension chunks give the frame's size inside an indexed grid; the offset set
				// above is kept if present.
				if (id == CHUNK_ID_INDEXED_DIMS) {
					int w = Storage.readUnsignedByte(stream);
					int h = Storage.readUnsignedByte(stream);
					if (frameBoxes[i] == null) {
						frameBoxes[i] = new short[] {0, 0, (short)w, (short)h};
					} else {
						frameBoxes[i][2] = (short)w;
						frameBoxes[i][3] = (short)h;
					}
				} else if (id == CHUNK_ID_REFERENCE_POINTS || id == CHUNK_ID_REFERENCE_POINTS_LARGE) {
					short[][] rp = null;
					if (id == CHUNK_ID_REFERENCE_POINTS) {
						rp = new short[len/2][2];
						for (int m = 0; m < rp.length; m++) {
							rp[m][0] = Storage.readUnsignedByte(stream);
							rp[m][1] = Storage.readUnsignedByte(stream);
						}
					} else {
						rp = new short[len/4][2];
						for (int m = 0; m < rp.length; m++) {
							rp[m][0] = (short) Storage.readUnsignedShort(stream);
							rp[m][1] = (short) Storage.readUnsignedShort(stream);
						}
					}
					// The per-frame table is created only when the first frame with reference
					// points is met.
					if (frameRefPoints == null) {
						frameRefPoints = new short[frameCount][][];
						for (int m = 0; m < frameRefPoints.length; m++) {
							frameRefPoints[i] = null;
						}
					}
					frameRefPoints[i] = rp;
				} else if (id == CHUNK_ID_COLLISION) {
					coll = new short[4];
					coll[0] = Storage.readUnsignedByte(stream);
					coll[1] = Storage.readUnsignedByte(stream);
					coll[2] = Storage.readUnsignedByte(stream);
					coll[3] = Storage.readUnsignedByte(stream);
				} else if (id == CHUNK_ID_COLLISION_LARGE) {
					coll = new short[4];
					coll[0] = (short) Storage.readUnsignedShort(stream);
					coll[1] = (short) Storage.readUnsignedShort(stream);
					coll[2] = (short) Storage.readUnsignedShort(stream);
					coll[3] = (short) Storage.readUnsignedShort(stream);
				} else if (id == CHUNK_ID_MIRROR) {
					if (mirroredFrames == null) {
						mirroredFrames = new Image[frames.length];
						if (altColors != null) {
							for (int m = 0; m < altColors.length; m++) {
								altColors[m].mirroredFrames = new Image[frames.length];
							}
						}
					}
					// The mirrored image takes half the frame's share and the main image the rest,
					// e.g. 31 gives 15 here and 16 below.
					int half = frameProgress / 2;
					frameProgress -= half;
					mirroredFrames[i] = readStrippedImage(stream, len, palette, palettes, imageAltColors, half);
					// Alternate-color mirrored images come from the same readStrippedImage call,
					// which wrote them into imageAltColors.
					if ((mirroredFrames[i] != null)  && (imageAltColors != null)) {
						for (int m = 0; m < imageAltColors.length; m++) {
							altColors[m].mirroredFrames[i] = imageAltColors[m];
						}
					}
				} else {
					Storage.skip(stream, len);
				}
			}
			// collisionBoxes is created only once a frame has its own collision chunk; other
			// frames keep null and fall back in getCollisionRect.
			if (coll != null) {
				if (collisionBoxes == null) {
					collisionBoxes = new short[frameCount][];
					for (int m = 0; m < frameCount; m++) {
						collisionBoxes[m] = null;
					}
				}
				collisionBoxes[i] = coll;
			}
			// Indexed sprites store all frames in the first image
			if (indexedFrameSize == null || i == 0) {
				// A length of zero marks an empty frame: it gets NULL_RECT, so paint and getPixel
				// return early for it.
				int frameDataLength = Storage.readInteger(stream);
				if (frameDataLength > 0) {
					frames[i] = readStrippedImage(stream, frameDataLength, palette, palettes, imageAltColors, frameProgress);
					if (imageAltColors != null) {
						for (int m = 0; m < imageAltColors.length; m++) {
							altColors[m].frames[i] = imageAltColors[m];
						}
					}
					if (indexedFrameSize == null) {
						// A rectangle is kept only when the frame has an offset or differs from
						// box in size; a frame exactly matching box keeps null and uses box.
						if (frameBoxes[i] != null || frames[i].getWidth() != box[2] || frames[i].getHeight() != box[3]) {
							if (frameBoxes[i] == null) {
								frameBoxes[i] = new short[] {0, 0, (short) frames[i].getWidth(), (short) frames[i].getHeight()};
							} else {
								frameBoxes[i][2] = (short) frames[i].getWidth();
								frameBoxes[i][3] = (short) frames[i].getHeight();
							}
						}
					}
				} else {
					if (altColors != null) {
						for (int m = 0; m < altColors.length; m++) {
							altColors[m].frames[i] = null;
						}
					}
					frames[i] = null;
					frameBoxes[i] = Screen.NULL_RECT;
				}
			}
		}
		// The alternate instances receive these arrays by reference, so changing any of them
		// through one instance changes it for all.
		if (altColors != null) {
			for (int i = 0; i < altColors.length; i++) {
				altColors[i].box = box;
				altColors[i].frameBoxes = frameBoxes;
				altColors[i].collisionBoxes = collisionBoxes;
				altColors[i].frameSequences = frameSequences;
				altColors[i].ticksPerFrame = ticksPerFrame;
				altColors[i].refPoints = refPoints;
				altColors[i].frameRefPoints = frameRefPoints;
				altColors[i].frameCount = frameCount;
				altColors[i].indexedFrameSize = indexedFrameSize;
			}
		}

		// Indexed sprites are either sliced into separate images or kept as one image with
		// precomputed cell offsets.
		if (indexedFrameSize != null) {
			if (unpackFramesHint) {
				unpackFrames();
				if (altColors != null) {
					for (int i = 0; i < altColors.length; i++) {
						altColors[i].unpackFrames();
					}
				}
			} else {
				// Packed (x << 16 | y) offset of each frame in the shared image
				indexedFrameOffsets = new int[frameCount];
				// Cells run left to right and wrap by row: with 16x16 cells in a 48-pixel-wide
				// image, frame 3 starts at (0, 16) and is stored as 16.
				int frameX = 0;
				int frameY = 0;
				int indexedFrameWidth = frames[0].getWidth();
				for (int i = 0; i < indexedFrameOffsets.length; i++) {
					indexedFrameOffsets[i] = (frameX << 16) | frameY;
					frameX += indexedFrameSize[0];
					if (frameX >= indexedFrameWidth) {
						frameX = 0;
						frameY += indexedFrameSize[1];
					}
				}
			}
		}

		// Hands over any budget not yet reported, such as the share of empty frames.
		Screen.advanceProgress(progressRemaining);
	}

	/**
	 * Reads from the caller's stream and leaves it open.
	 */
	static Sprite2Data load(InputStream stream, byte[][] palettes, int loadProgress) throws IOException {
		Sprite2Data s = new Sprite2Data();
		s._load(stream, palettes, loadProgress);
		return s;
	}

	/**
	 * Class.getResourceAsStream resolves a name without a leading '/' relative to the java.lang
	 * package, since the class used here is String.
	 */
	static Sprite2Data load(String filename, byte[][] palettes, int loadProgress) throws IOException {
		Sprite2Data s = new Sprite2Data();
		InputStream stream = filename.getClass().getResourceAsStream(filename);
		if (stream == null) {
			throw new IOException(filename + " not found");
		}
		s._load(stream, palettes, loadProgress);
		stream.close();
		stream = null;
		return s;
	}


	// Rebuilds a full PNG from stripped image data, once per palette if palettes are given
	static Image readStrippedImage(InputStream stream, int frameDataLength, byte[] headerPalette, byte[][] palettes, Image[] imageAltColors, int loadProgress) throws IOException {
		Image image = null;
		int i = 0;
		// The palette slot is sized from the header palette, or else from the first external
		// palette, which each later palette overwrites in place.
		int paletteSize = (headerPalette != null) ? headerPalette.length : ((palettes != null) ? palettes[0].length : 0);
		// Reading gets the rounded-down half of the budget and decoding the rest, e.g. 15 gives 7
		// and 8.
		int progressRemaining = loadProgress * 1 / 2;
		int decodeProgress = loadProgress - progressRemaining;
		byte[] buf = new byte[frameDataLength + PNG_SIGNATURE.length + PNG_IEND.length + paletteSize];
		System.arraycopy(PNG_SIGNATURE, 0, buf, i, PNG_SIGNATURE.length);
		i += PNG_SIGNATURE.length;
		Storage.readArray(stream, buf, i, PNG_IHDR_SIZE, 0);
		i += PNG_IHDR_SIZE;

		if (headerPalette != null) {
			System.arraycopy(headerPalette, 0, buf, i, headerPalette.length);
		}
		// Without a header palette the slot is left for the loop below to fill before each decode.
		i += paletteSize;

		Storage.readArray(stream, buf, i, frameDataLength - PNG_IHDR_SIZE, progressRemaining);
		i += (frameDataLength - PNG_IHDR_SIZE);
		System.arraycopy(PNG_IEND, 0, buf, i, PNG_IEND.length);
		i += PNG_IEND.length;
		if (palettes != null) {
			progressRemaining = decodeProgress / palettes.length;
			for (int j = 0; j < palettes.length; j++) {
				System.arraycopy(palettes[j], 0, buf, PALETTE_OFFSET, palettes[j].length);
				Image altImage = Image.createImage(buf, 0, buf.length);
				if (j == 0) {
					image = altImage;
				} else {
					imageAltColors[j-1] = altImage;
				}
				decodeProgress -= Screen.advanceProgress(progressRemaining);
			}
		} else {
			image = Image.createImage(buf, 0, buf.length);
		}
		Screen.advanceProgress(decodeProgress);
		return image;
	}

	/**
	 * Cuts the shared grid image into one image per frame. In a 64-pixel-wide image with 16x16
	 * cells there are 4 columns, so frame index 5 is cut from (16, 16) with the size stored in
	 * frameBoxes; a zero width gives a null frame.
	 */
	private void unpackFrames() {
		Image packedImage = frames[0];
		for (int k = 0; k < frameCount; k++) {
			if (frameBoxes[k][2] != 0) {
				int x = (k % (packedImage.getWidth() / indexedFrameSize[0])) * indexedFrameSize[0];
				int y = (k / (packedImage.getWidth() / indexedFrameSize[0])) * indexedFrameSize[1];
				frames[k] = Image.createImage(packedImage, x, y, frameBoxes[k][2], frameBoxes[k][3], 0);
			} else {
				frames[k] = null;
			}
		}
		// Clearing the cell size switches getPixel to per-frame images.
		indexedFrameSize = null;
	}

	/**
	 * Entries in mirrorList are 1-based frame numbers; only those frames get a mirrored copy and
	 * the others stay null.
	 */
	private void pretransformFrames(byte[] mirrorList) {
		mirroredFrames = new Image[frames.length];
		for (int k = 0; k < mirroredFrames.length; k++) {
			mirroredFrames[k] = null;
		}
		for (int i = 0; i < mirrorList.length; i++) {
			int f = mirrorList[i] - 1;			
			mirroredFrames[f] = Image.createImage(frames[f], 0, 0, frames[f].getWidth(), frames[f].getHeight(), MIRROR);
		}
	}
	
	/**
	 * Scales a short[] in place, or recurses into each element of a nested array; null is skipped.
	 * Multiplying before dividing keeps precision, e.g. 10 * 3 / 2 = 15, and integer division
	 * truncates toward zero.
	 */
	private static void scaleShortArray(Object obj, int scale, int divisor) {
		if (obj != null) {
			if (obj instanceof short[]) {
				short[] d = (short[]) obj;
				for (int j = 0; j < d.length; j++) {
					d[j] = (short) (d[j] * scale / divisor);
				}
			} else {
				Object[] d = (Object[]) obj;
				for (int j = 0; j < d.length; j++) {
					scaleShortArray(d[j], scale, divisor);
				}
			}
		}
	}
	
	/**
	 * box and frameBoxes are left unscaled, so only collision and reference-point coordinates
	 * change.
	 */
	void scaleCoordinates(int scale, int divisor) {
		scaleShortArray(defaultCollisionBox, scale, divisor);
		scaleShortArray(collisionBoxes, scale, divisor);
		scaleShortArray(refPoints, scale, divisor);
		scaleShortArray(frameRefPoints, scale, divisor);
	}	
	
	/**
	 * Index 0 is the base palette; index n maps to altColors[n - 1].
	 */
	Sprite2Data getAltColor(int index) {
		if (index == 0) {
			return this;
		}
		return altColors[index - 1];
	}
	
	// Frames are 1-based; 0 means no frame, negative means mirrored
	short[] getImageBoundingRect(int frame) {
		if (frame == 0) return Screen.NULL_RECT;
		// e.g. frame -3 and frame 3 both use index 2.
		int id = frame;
		if (id < 0) {
			id = -id;
		}
		id--;
		short[] r = null;
		if (frameBoxes != null && (r = frameBoxes[id]) != null) {
			return r;
		}
		return box;
	}

	/**
	 * Falls back from the frame's own collision box to the sprite-wide box, then to the image
	 * rectangle.
	 */
	short[] getCollisionRect(int frame) {
		short[] r = Screen.NULL_RECT;
		if (frame == 0) return r;
		int id = frame;
		if (id < 0) {
			id = -id;
		}
		id--;
		if (collisionBoxes != null && collisionBoxes[id] != null) {
			r = collisionBoxes[id];
		} else if (defaultCollisionBox != null) {
			r = defaultCollisionBox;
		} else {
			r = getImageBoundingRect(frame);
		}
		return r;
	}

	/**
	 * Returns null when no frame has reference points or the frame has none of its own.
	 */
	short[][] getFrameRefPoints(int frame) {
		if (frame == 0 || frameRefPoints == null) return null;
		int id = frame;
		if (id < 0) {
			id = -id;
		}
		id--;
		return frameRefPoints[id];	
	}

	/**
	 * Tiles the frame at steps of box size over the clip area relative to x and y. A positive
	 * loopH limits tiles to 0..loopH-1 rightwards, a negative one to loopH..-1 leftwards, and 0
	 * leaves them unbounded; loopV does the same vertically.
	 */
	void paintLooped(Graphics g, int x, int y, int frame, int transform, int loopH, int loopV) {
		int clipL = Screen.clipLeft - x;
		int clipR = clipL + Screen.clipWidth;
		int clipT = Screen.clipTop - y;
		int clipB = clipT + Screen.clipHeight;

		// With width 16 and a relative clip of -40 to 20, loopLeft is -55/16 = -3 and loopRight
		// 19/16 = 1, so tiles -3..1 cover -48..31.
		int loopLeft = (clipL - (box[2]-1)) / box[2];
		int loopRight = (clipR-1) / box[2];
		if (loopH > 0) {
			if (loopLeft < 0) loopLeft = 0; 
			if (loopRight > loopH - 1) loopRight = loopH - 1;
		} else if (loopH < 0) {
			if (loopLeft < loopH) loopLeft = loopH; 
			if (loopRight > -1) loopRight = -1;
		}
		
		int loopTop = (clipT - (box[3]-1)) / box[3];
		int loopBottom = (clipB-1) / box[3];
		if (loopV > 0) {
			if (loopTop < 0) loopTop = 0; 
			if (loopBottom > loopV - 1) loopBottom = loopV - 1;
		} else if (loopV < 0) {
			if (loopTop < loopV) loopTop = loopV; 
			if (loopBottom > -1) loopBottom = -1;
		}

		for (int j = loopTop; j <= loopBottom; j++) {
			for (int i = loopLeft; i <= loopRight; i++) {
				paint(g, x + (i * box[2]), y + (j * box[3]), frame, transform);
			}
		}
	}

	/**
	 * Mirroring applies when the transform is MIRROR or the frame number is negative, and two
	 * mirrors cancel; any other transform draws the frame unmirrored.
	 */
	void paint(Graphics g, int x, int y, int frame, int transform) {
		if (frame == 0) return;

		short[] r = getImageBoundingRect(frame);
		if (r == Screen.NULL_RECT) return;
		boolean mirror = transform == MIRROR;
		int id = frame;
		if (id < 0) {
			id = -id;
			mirror = !mirror;
		}
		id--;
		int dstY = y + r[1];
		if (mirror) {
			// Reflects the frame's offset within box, e.g. box width 32, offset 4 and width 20
			// give 32 - 24 = 8.
			int dstX = (box == Screen.NULL_RECT) ? r[0] : (box[2]-(r[0]+r[2]));
			g.drawRegion(frames[id], 0, 0, r[2], r[3], MIRROR, x + dstX, dstY, 0);
		} else {
			int dstX = x + r[0];
			g.drawImage(frames[id], dstX, dstY, 0);
		}
	}

	/**
	 * A single-slot buffer shared by every getPixel call on every instance.
	 */
	private static int[] colorBuf = new int[1];
	/**
	 * Coordinates are relative to box; returns the ARGB value from Image.getRGB, or 0 outside the
	 * frame. The sign of frame only picks the index, and no mirroring is applied.
	 */
	int getPixel(int frame, int x, int y) {
		if (frame == 0) return 0;
		short[] r = getImageBoundingRect(frame);
		if (r == Screen.NULL_RECT) return 0;
		int x2 = x - r[0];
		int y2 = y - r[1];
		if (x2 >= 0 && y2 >= 0 && x2 < r[2] && y2 < r[3]) {
			int id = (frame < 0 ? -frame : frame) - 1;
			if (indexedFrameSize == null) {
				frames[id].getRGB(colorBuf, 0, 1, x2, y2, 1, 1);
			} else {
				// In a packed grid the pixel is read from the frame's cell, found as in
				// unpackFrames.
				int frameX = x2 + (id % (frames[0].getWidth() / indexedFrameSize[0])) * indexedFrameSize[0];
				int frameY = y2 + (id / (frames[0].getWidth() / indexedFrameSize[0])) * indexedFrameSize[1];
				frames[0].getRGB(colorBuf, 0, 1, frameX, frameY, 1, 1);
			}
			return colorBuf[0];
		}
		return 0;
	}
}
