package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class Sprite {
   /**
    * Sprite data
    */
   private byte[] flags;   // flags

   /**The vertices of each sub-element*/
   private short[] offsets;   // relative positions

   /**Scaling factor*/
   private short[] scales;

   private short[] params;

   /**
    * Sprite properties
    */
   private short count, baseWidth;

   /**
    * Display information
    */
   public short offsetX, offsetY, width, height;
   public short baseHeight;

   /*
    * Mask data. A mask is used to hide specific elements when a sprite is
    * drawn. Each bit controls whether a specific element will be rendered or
    * hidden. The mask uses a tree hierarchy. Parent nodes hidden elements will
    * automatically hide their child nodes.
    */
   private byte[] mask;

   /**
    * A temporary array for operations, avoids repeated array creation
    */
   private static short[] scratch = new short[4];

   public Sprite() {}

   /**
    * Generate the mask bitset
    */
   public final void initMask() {
      // Bits are indexed 0..getTotalLength()-1, with 0 unused since numbering starts at 1. For
      // example, a total of 9 gives 9/8+1 = 2 bytes, room for bits 0 to 15.
      mask = new byte[getTotalLength() / 8 + 1];
      fillMask(mask, 1);
   }

   /**
    * Fill every location of a mask
    */
   private final void fillMask(byte[] mask, int maskIdx) {
      for (int i = 0; i < count; i++) {
         // Set the element's bit unless flag 0x10 is present
         if ((flags[i] & 0x10) == 0) {
            // A set bit makes drawElements skip the element. Elements flagged 0x10 keep their bit
            // clear.
            setBit(mask, maskIdx, true);
         }

         switch (flags[i] & 0xf) {
         // nested sprites?
         case 7:
            // A nested sprite's own elements take the ids right after its node, so its bits start
            // at maskIdx + 1.
            GameEngine.getSprite(getParam(i, (byte) 0)).fillMask(mask, maskIdx + 1);
            break;
         default:
            break;
         }
         // For a nested sprite this skips its node plus all of its child's ids, so the next
         // sibling's bit follows the whole group.
         maskIdx += getStepLength(i);
      }
   }

   public final void read(DataInputStream in) throws IOException {
      // read header
      baseWidth = in.readShort();
      baseHeight = in.readShort();
      width = baseWidth;
      height = baseHeight;
      count = in.readShort();
      // allocate element tables
      flags = new byte[count];
      offsets = new short[count << 2];
      params = new short[count << 1];
      scales = new short[count << 2];

      for (int i = 0; i < count; i++) {
         int index = i << 2;
         // vertices
         for (int p = 0; p < 4; p++) {
            // The byte is read signed and shifted by 100, so stored offsets range from -28 to 227.
            offsets[index + p] = (short) (in.readByte() + 100);
         }
         // scales
         for (int p = 0; p < 4; p++) {
            short scale;
            // 255 becomes 256 so that (scale * size) >> 8 returns the full size. For example, 256
            // * 50 >> 8 = 50, while 128 * 50 >> 8 = 25.
            if ((scale = (short) in.readUnsignedByte()) == 0xff) {
               // convert to 256 for scale operation
               scale = 256;
            }
            scales[index + p] = scale;
         }
         flags[i] = in.readByte();

         // read params
         switch (flags[i] & 0xf) {
         case 0:
            setParam(i, (byte) 0, in.readShort());
            break;
         case 1:
            setParam(i, (byte) 0, in.readShort());
            setParam(i, (byte) 1, in.readShort());
            break;
         case 4:
         case 5:
         case 7:
            // A single byte is read here and is sign-extended into the short parameter.
            setParam(i, (byte) 0, in.readByte());
            break;
         default:
            break;
         }
      }
   }

   /**
    * Places the sprite at the given offset, resizing the model by the
    * difference between the given size and the bounds of element 4.
    */
   public final void placeAt(int x, int y, int mW, int mH) {
      // The result is read from the shared scratch array right away, because the next
      // computeBounds call overwrites it.
      computeBounds(4, scratch);
      setTransform(x, y, mW + (width - scratch[2]), mH + (height - scratch[3]));
   }

   public final int getEdgeAt(int id) {
      computeBounds(id, scratch);

      // This returns height minus the height of the element's bounding box.
      return height - scratch[3];
   }

   /**
    * Get the bounding box of an element
    * 
    * @param id
    *            Element id, 0 - all elements, 1 - 1st sub-element...
    * @param out
    *            An array receiving the 4 parameters of the bounding box
    */
   public final void computeBounds(int id, short[] out) {
      out[0] = out[1] = out[2] = out[3] = 0;
      walkBounds(id, offsetX, offsetY, width, height, out);
   }

   /**
    * Recursively walk through all elements till the target is found. If the
    * target is found, -1 is returned; otherwise the count of elements that
    * were walked through is returned.
    * 
    * @param depth
    *            Maximum elements to count
    * @param out
    *            Parameter output
    * @return Count of elements that walked through, or -1 if found
    */
   private final int walkBounds(int depth, int x, int y, int mW, int mH, short[] out) {
      // depth counts the ids still to skip. When it reaches 0, the box passed in is the target's
      // box, and 0 selects the whole sprite.
      int id = depth;

      if (depth == 0) {
         out[0] = (short) x;
         out[1] = (short) y;
         out[2] = (short) mW;
         out[3] = (short) mH;
         return -1;
      }

      depth--;

      // Scales apply only to the model size beyond the sprite's base size. For example, with baseWidth
      // 100 and mW 150, a scale of 256 adds 50.
      mW -= baseWidth;
      mH -= baseHeight;

      for (int i = 0; i < count; i++) {
         boolean nestedSpr = ((flags[i] & 0xf) == 7);

         if (depth == 0 || nestedSpr) {
            // Caution: scales are integral number in the
            // range of (0, 256].
            int index = i << 2;
            // The corner's position, after transform
            int _x = x + offsets[index] + ((scales[index] * mW) >> 8);
            int _y = y + offsets[index + 1] + ((scales[index + 1] * mH) >> 8);
            int xr = x + offsets[index + 2] + ((scales[index + 2] * mW) >> 8);
            int yb = y + offsets[index + 3] + ((scales[index + 3] * mH) >> 8);

            int w = xr - _x;
            int h = yb - _y;

            if (nestedSpr) {
               Sprite spr = GameEngine.getSprite(getParam(i, (byte) 0));

               int c;
               if ((c = spr.walkBounds(depth, _x, _y, w, h, out)) == -1) {
                  return -1;
               } else {
                  // The child consumed c ids without finding the target, so the search continues
                  // with the next sibling.
                  depth -= c;
               }
            } else {
               out[0] = (short) _x;
               out[1] = (short) _y;
               out[2] = (short) w;
               out[3] = (short) h;
               return -1;
            }
         } else {
            depth--;
         }
      }
      // This is the number of ids consumed by this sprite, which the parent subtracts from its own
      // depth.
      return id - depth;
   }

   /**
    * Sets the offset and model size used when drawing thru draw(Canvas)
    */
   public final void setTransform(int offsetX, int offsetY, int width, int height) {
      this.offsetX = (short) offsetX;
      this.offsetY = (short) offsetY;
      this.width = (short) width;
      this.height = (short) height;
   }

   public final void draw(Graphics g) {
      drawIn(g, offsetX, offsetY, width, height);
   }

   public final void drawAt(Graphics g, int offsetX, int offsetY) {
      drawIn(g, offsetX, offsetY, width, height);
   }

   public final void drawIn(Graphics g, int offsetX, int offsetY, int modelW, int modelH) {
      drawElements(g, offsetX, offsetY, modelW, modelH, mask, 1, -1);
   }

   public final void drawPart(Graphics g, int partId) {
      drawElements(g, offsetX, offsetY, width, height, null, 1, partId);
   }

   /**
    * Draw the sprite
    * 
    * @param baseX
    *            Offset of the sprite relative to the container canvas
    * @param baseY
    * @param modelW
    *            Width of the model. Essential for conversion
    * @param modelH
    */
   private final void drawElements(Graphics g, int baseX, int baseY, int modelW, int modelH, byte[] mask, int id,
         int partId) {
      // This uses the same base-size difference as walkBounds, so drawn boxes match computed
      // bounds.
      modelW -= this.baseWidth;
      modelH -= this.baseHeight;

      GameEngine.pushClip(g);

      /* for each element */
      for (int i = 0; i < count; i++) {
         int idx;
         int nodeCnt = getStepLength(idx = i);

         int maskId = id;
         id += nodeCnt;

         /* Hidden elements are not drawn */
         boolean hide = false;
         boolean subAll = false;

         // With no mask (drawPart), only element partId is drawn. Groups containing partId are
         // entered. If partId is the group node itself, the whole child is drawn.
         if (mask == null) {
            if ((flags[idx] & 0xf) == 7) {
               if (maskId == partId) {
                  hide = false;
                  subAll = true;
               } else if (partId > maskId && partId <= id) {
                  hide = false;
               } else {
                  hide = true;
               }
            } else {
               hide = maskId != partId;
            }
         } else {
            // maskId / 8 picks the byte and maskId % 8 picks the bit, the same layout setBit
            // writes.
            hide = ((mask[maskId / 8] >> (maskId % 8)) & 1) == 1;
         }

         if (hide) {
            continue; // do nothing on hidden elements
         }
         // offset into variate array

         int _idx = idx << 2;

         int x, y, w, h;
         x = baseX + this.offsets[_idx] + ((scales[_idx] * modelW) >> 8);
         y = baseY + this.offsets[_idx + 1] + ((scales[_idx + 1] * modelH) >> 8);
         w = baseX + this.offsets[_idx + 2] + ((scales[_idx + 2] * modelW) >> 8) - x;
         h = baseY + this.offsets[_idx + 3] + ((scales[_idx + 3] * modelH) >> 8) - y;

         // flags is a signed byte, so this tests bit 0x80 only.
         boolean fromBottom = (flags[idx] & ~0x7f) != 0;
         boolean fromLeft = (flags[idx] & 0x40) == 0;

         switch (flags[idx] & 0xf) {
         case 0:
            GameEngine.getFrame(getParam(idx, (byte) 0)).draw(g, 0, x, y, w, h, !fromBottom, fromLeft);
            break;
         case 1:
            GameEngine.getFrameById(getParam(idx, (byte) 0)).draw(g, getParam(idx, (byte) 1), x, y, w, h, !fromBottom,
                  fromLeft);
            break;
         case 7:
            Sprite mSpr = GameEngine.getSprite(getParam(idx, (byte) 0));
            if (subAll) {
               // The whole child is drawn with its own mask, starting from its own id numbering.
               mask = mSpr.mask;
               maskId = 0;
            }

            // repeated sprites
            if ((flags[idx] & 0x20) != 0) {
               GameEngine.pushClip(g);
               GameEngine.clipRect(g, x, y, w, h);

               // Tiles run from the left edge when bit 0x40 is clear and from the top when bit
               // 0x80 is clear. Otherwise they run from the right or bottom edge with negative
               // steps.
               boolean fromTop = !fromBottom;

               int srcX = mSpr.baseWidth;
               int srcY = mSpr.baseHeight;

               int rptX = fromLeft ? srcX : -srcX;
               if (!fromLeft) {
                  x = x + w - srcX;
               }
               int rptY = fromTop ? srcY : -srcY;
               if (!fromTop) {
                  y = y + h - srcY;
               }

               // The loops end only while the child's baseWidth and baseHeight are positive. Partial
               // tiles at the edge are cut by the clipRect above.
               while (w > 0) {
                  int rmnY = h;

                  int copyY = y;
                  int _w = Math.min(srcX, w);

                  while (rmnY > 0) {
                     int _h = Math.min(srcY, rmnY);
                     // Each tile is drawn at the child's base size, so scaled extras add nothing.
                     mSpr.drawElements(g, x, copyY, srcX, srcY, mask, maskId + 1, partId);

                     copyY += rptY;
                     rmnY -= _h;
                  }

                  x += rptX;
                  w -= _w;
               }
               GameEngine.popClip(g);
            } else {
               mSpr.drawElements(g, x, y, w, h, mask, maskId + 1, partId);
            }

            if (subAll) {
               // Setting i to count ends the loop, so later siblings are not drawn.
               i = count; // just draw this sprite
            }
            break;
         case 4:
            drawImage(idx, g);
            g.fillRect(x, y, w, h);
            break;
         case 5:
            drawImage(idx, g);
            g.drawRect(x, y, w - 1, h - 1);
            break;
         default:
            break;
         }
      }

      GameEngine.popClip(g);
   }

   /**
    * Set the mask bit of the maskId-th element to the inverse of visible: true shows the element,
    * false hides it.
    */
   public final void setVisible(int maskId, boolean visible) {
      setBit(mask, maskId, !visible);
   }

   public final void drawText(Graphics g, short maskId, Font2 ttf, String text, int mod) {
      computeBounds(maskId, scratch);
      ttf.drawBlock(g, text, scratch[0], scratch[1], scratch[2], scratch[3], (byte) mod);
   }

   /* ------------------------------------------------------------- * 
    *                       UTILITIES                               * 
    * ------------------------------------------------------------- */
   /**
    * Count of all elements
    */
   private int getTotalLength() {
      int len = 1;
      for (int i = 0; i < count; i++) {
         len += getStepLength(i);
      }
      return len;
   }

   /**
    * Number of steps required for walking thru a node. For the list is stored
    * with a sequential format, the number of steps can be used to: (1) Evaluate
    * the total length of an element. (2) Step over one single element to find
    * the next node.
    */
   private final int getStepLength(int elementIdx) {
      // Sprites are counted as group for the child nodes
      if ((flags[elementIdx] & 0xf) == 7) {
         return GameEngine.getSprite(getParam(elementIdx, (byte) 0)).getTotalLength();
      } else {
         return 1;
      }
   }

   /**
    * Set one single bit in bitfield <code>bitField</code>, modifying
    * <code>bitField[val / 8]</code>
    */
   private static final void setBit(byte[] bitField, int val, boolean bit) {
      // Divide the bitfield into segmentations
      final int slotSize = 8;

      int slot = val / slotSize;
      int off = val % slotSize;

      if (bit) {
         // Set belated bit to 1
         int op = 1 << off;
         bitField[slot] |= op;
      } else {
         // Set belated bit to 0
         int op = 1 << off;
         // XOR with 0xff inverts the one-bit mask, so only the target bit is cleared.
         bitField[slot] &= (op ^ 0xff);
      }
   }

   private void setParam(int id, byte offset, int val) {
      // Each element has two parameter slots, at (id << 1) and (id << 1) + 1.
      params[(id << 1) + offset] = (short) val;
   }

   private final short getParam(int id, byte offset) {
      return params[(id << 1) + offset];
   }

   private final void drawImage(int idx, Graphics g) {
      g.setColor(GameEngine.getColor(getParam(idx, (byte) 0)));
   }
}
