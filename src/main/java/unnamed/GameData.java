/*
 * Holds one player's progress (starting stats, 149 on/off flags, 39 counters and one byte buffer
 * per listed map) alongside static settings shared by every instance. Event commands change
 * counters and flags through the four small setters, which index the arrays directly, so a flag
 * index outside 0..148 or a counter index outside 0..38 throws ArrayIndexOutOfBoundsException.
 * getRecord hands out the live per-map buffers by map id. getEffectSpec builds the animation
 * settings for an effect id on each call.
 */
package unnamed;

public final class GameData {

   /**
    * Static fields like this one belong to the class, so every GameData object reads and writes
    * the same value, and the value stays when a new instance is created.
    */
   public static int version = 2;
   public static int maxScore = 500000;

   static boolean battlesEnabled = true;

   static String userName;
   static String tempFileName;

   public static boolean debugMode = false;
   static boolean locked = false;
   public static boolean hasSave = false;
   public static boolean isTrial = false;

   /**
    * Default image file for the player character; each new instance starts with this value.
    */
   public String characterImage = "character01.png";

   /**
    * Most starting stats are bytes, so each holds only values from -128 to 127; startLives is the
    * one int among them.
    */
   public byte maxLevel = 10;
   public int  startLives = 2;
   public byte startPower = 3;
   public byte startSpeed = 5;
   public byte moveSpeed = 4;
   public byte attackPower = 4;

   /**
    * Indexed 0 to 148; Java starts every element false, so a new instance has no flag set.
    */
   public boolean[] flagsUnlocked = new boolean[149];
   /**
    * Indexed 0 to 38, with every counter starting at 0.
    */
   public int[] counters = new int[39];

   // Images loaded for the map in force, path and Image at the same index; a map change clears
   // both.
   java.util.Vector keys = new java.util.Vector();
   java.util.Vector values = new java.util.Vector();

   /* Every map id for which getRecord returns a buffer: one self-switch byte per event of that map */
   public short[] mapIds =
      { 2, 4, 5, 7, 8, 78, 10, 38, 39, 42, 40, 43, 69, 70, 71, 41, 44, 65,
        55, 60, 64, 66, 67, 68, 76, 72, 73, 12, 17, 14, 34, 35, 36, 37, 15,
        57, 58, 59, 27, 77, 45, 46, 47, 48, 49, 50, 51, 62, 63 };

   /* ---- Record buffers, one per ID in mapIds ---- */
   private byte[] recordBytes2   = new byte[1];
   /**
    * Each buffer's size is fixed here, and the 49 buffers hold 499 bytes together. Adding an ID
    * takes a new buffer, an entry in mapIds and a case in getRecord, all three kept in step.
    */
   private byte[] recordBytes4   = new byte[7];
   /**
    * Java zero-fills each new buffer, so every event's byte reads 0 until something writes it
    * through getRecord.
    */
   private byte[] recordBytes5   = new byte[6];
   private byte[] recordBytes7   = new byte[1];
   private byte[] recordBytes8   = new byte[10];
   private byte[] recordBytes78  = new byte[4];
   private byte[] recordBytes10  = new byte[23];
   private byte[] recordBytes38  = new byte[16];
   private byte[] recordBytes39  = new byte[3];
   private byte[] recordBytes42  = new byte[2];
   private byte[] recordBytes40  = new byte[9];
   private byte[] recordBytes43  = new byte[2];
   private byte[] recordBytes69  = new byte[6];
   private byte[] recordBytes70  = new byte[6];
   private byte[] recordBytes71  = new byte[6];
   private byte[] recordBytes41  = new byte[4];
   private byte[] recordBytes44  = new byte[2];
   private byte[] recordBytes65  = new byte[4];
   private byte[] recordBytes55  = new byte[9];
   private byte[] recordBytes60  = new byte[6];
   private byte[] recordBytes64  = new byte[8];
   private byte[] recordBytes66  = new byte[4];
   private byte[] recordBytes67  = new byte[4];
   private byte[] recordBytes68  = new byte[5];
   private byte[] recordBytes76  = new byte[7];
   private byte[] recordBytes72  = new byte[12];
   private byte[] recordBytes73  = new byte[1];
   private byte[] recordBytes12  = new byte[9];
   private byte[] recordBytes17  = new byte[12];
   private byte[] recordBytes14  = new byte[20];
   private byte[] recordBytes34  = new byte[12];
   private byte[] recordBytes35  = new byte[17];
   private byte[] recordBytes36  = new byte[13];
   private byte[] recordBytes37  = new byte[12];
   private byte[] recordBytes15  = new byte[19];
   private byte[] recordBytes57  = new byte[22];
   private byte[] recordBytes58  = new byte[23];
   private byte[] recordBytes59  = new byte[23];
   private byte[] recordBytes27  = new byte[1];
   private byte[] recordBytes77  = new byte[1];
   private byte[] recordBytes45  = new byte[15];
   private byte[] recordBytes46  = new byte[14];
   private byte[] recordBytes47  = new byte[13];
   private byte[] recordBytes48  = new byte[27];
   private byte[] recordBytes49  = new byte[23];
   private byte[] recordBytes50  = new byte[17];
   private byte[] recordBytes51  = new byte[14];
   private byte[] recordBytes62  = new byte[13];
   private byte[] recordBytes63  = new byte[11];

   /**
    * Static, unlike the per-instance stats above, so one value is shared by all instances.
    */
   public static int defaultLevel = 52;

   // Commands 16 and 17: a counter is set to amount or lowered by it (not below 0), and a flag
   // set or cleared.
   final void setValue(int idx, int amount) {
      // Nothing is clamped here, so a negative amount is stored as is, while resetValue never
      // leaves a value below 0.
      this.counters[idx] = amount;
   }

   final void resetValue(int idx, int amount) {
      // Subtracts and floors at zero: with counters[idx] at 5, an amount of 2 leaves 3 and an
      // amount of 8 leaves max(0, -3) = 0. A negative amount raises the counter instead.
      this.counters[idx] = Math.max(0, this.counters[idx] - amount);
   }

   final void setFlag(int n) {
      // setFlag and clearFlag only assign, so calling either one again leaves the flag as the
      // first call set it.
      this.flagsUnlocked[n] = true;
   }

   final void clearFlag(int n) {
      this.flagsUnlocked[n] = false;
   }

   /**
    * Return the record buffer for the given ID,
    * or {@code null} if the ID is not one of {@code mapIds}.
    */
   public final byte[] getRecord(int id) {
      // Returns the buffer itself, not a copy, so a caller's writes change this object. The cases
      // follow the order of mapIds.
      switch (id) {
         // For example, getRecord(78) returns the 4-byte buffer and getRecord(10) returns the
         // 23-byte one.
         case 2:
            return this.recordBytes2;
         case 4:
            return this.recordBytes4;
         case 5:
            return this.recordBytes5;
         case 7:
            return this.recordBytes7;
         case 8:
            return this.recordBytes8;
         case 78:
            return this.recordBytes78;
         case 10:
            return this.recordBytes10;
         case 38:
            return this.recordBytes38;
         case 39:
            return this.recordBytes39;
         case 42:
            return this.recordBytes42;
         case 40:
            return this.recordBytes40;
         case 43:
            return this.recordBytes43;
         case 69:
            return this.recordBytes69;
         case 70:
            return this.recordBytes70;
         case 71:
            return this.recordBytes71;
         case 41:
            return this.recordBytes41;
         case 44:
            return this.recordBytes44;
         case 65:
            return this.recordBytes65;
         case 55:
            return this.recordBytes55;
         case 60:
            return this.recordBytes60;
         case 64:
            return this.recordBytes64;
         case 66:
            return this.recordBytes66;
         case 67:
            return this.recordBytes67;
         case 68:
            return this.recordBytes68;
         case 76:
            return this.recordBytes76;
         case 72:
            return this.recordBytes72;
         case 73:
            return this.recordBytes73;
         case 12:
            return this.recordBytes12;
         case 17:
            return this.recordBytes17;
         case 14:
            return this.recordBytes14;
         case 34:
            return this.recordBytes34;
         case 35:
            return this.recordBytes35;
         case 36:
            return this.recordBytes36;
         case 37:
            return this.recordBytes37;
         case 15:
            return this.recordBytes15;
         case 57:
            return this.recordBytes57;
         case 58:
            return this.recordBytes58;
         case 59:
            return this.recordBytes59;
         case 27:
            return this.recordBytes27;
         case 77:
            return this.recordBytes77;
         case 45:
            return this.recordBytes45;
         case 46:
            return this.recordBytes46;
         case 47:
            return this.recordBytes47;
         case 48:
            return this.recordBytes48;
         case 49:
            return this.recordBytes49;
         case 50:
            return this.recordBytes50;
         case 51:
            return this.recordBytes51;
         case 62:
            return this.recordBytes62;
         case 63:
            return this.recordBytes63;
         // These listed IDs fall through to default and return null, just like IDs that are not
         // listed at all, such as 1 or 100. Giving one of them a buffer means moving it up into
         // its own case.
         case 3:
         case 6:
         case 9:
         case 11:
         case 13:
         case 16:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 52:
         case 53:
         case 54:
         case 56:
         case 61:
         case 74:
         case 75:
         default:
            return null;
      }
   }

   /**
    * Animation settings for the given effect ID, or {@code null} if the ID is unknown.
    */
   public static AnimationData getEffectSpec(int id) {
      // Each call builds a new AnimationData, so a caller may change the result without touching
      // what other calls get. IDs 1 to 18 are known and any other gives null. In every case the
      // fourth argument equals the length of the int array that follows, e.g. 6 and six values for
      // ID 1.
      switch (id) {
         case 1:
            return new AnimationData("effect02001.png", 0, 2, 6,
                  new int[] { 50, 100, 50, 50, 300, 50 });
         case 2:
            return new AnimationData("effect02002.png", 0, 2, 6,
                  new int[] { 50, 100, 100, 50, 300, 50 });
         case 3:
            return new AnimationData("effect02003.png", 0, 2, 6,
                  new int[] { 50, 100, 100, 50, 300, 50 });
         case 4:
            return new AnimationData("effect02004.png", 0, 2, 6,
                  new int[] { 50, 100, 100, 50, 300, 50 });
         case 5:
            // IDs 5 to 13 use the effect01 images and mostly pass 1 and 1 as the second and third
            // arguments (ID 7 passes 2 and 1). Most effect02 entries pass 0 and 2.
            return new AnimationData("effect01001.png", 1, 1, 7,
                  new int[] { 50, 200, 200, 200, 50, 50, 50 });
         case 6:
            return new AnimationData("effect01002.png", 1, 1, 5,
                  new int[] { 200, 200, 200, 200, 50 });
         case 7:
            return new AnimationData("effect01003.png", 2, 1, 7,
                  new int[] { 150, 150, 150, 150, 50, 50, 50 });
         case 8:
            return new AnimationData("effect01004.png", 1, 1, 8,
                  new int[] { 50, 100, 100, 100, 50, 50, 50, 50 });
         case 9:
            return new AnimationData("effect01005.png", 1, 1, 4,
                  new int[] { 200, 200, 200, 50 });
         case 10:
            return new AnimationData("effect01006.png", 1, 1, 4,
                  new int[] { 200, 200, 50, 200 });
         case 11:
            return new AnimationData("effect01007.png", 1, 1, 6,
                  new int[] { 200, 300, 200, 200, 50, 50 });
         case 12:
            return new AnimationData("effect01008.png", 1, 1, 8,
                  new int[] { 100, 100, 100, 50, 50, 300, 50, 50 });
         case 13:
            return new AnimationData("effect01009.png", 1, 1, 6,
                  new int[] { 100, 100, 250, 250, 50, 50 });
         case 14:
            return new AnimationData("effect02005.png", 0, 2, 6,
                  new int[] { 50, 100, 100, 50, 300, 50 });
         case 15:
            return new AnimationData("effect02006.png", 0, 2, 6,
                  new int[] { 50, 100, 100, 50, 300, 50 });
         case 16:
            return new AnimationData("effect02007.png", 0, 2, 6,
                  new int[] { 50, 100, 50, 50, 300, 50 });
         case 17:
            // ID 17 is the one effect02 entry that passes 1 and 1, and with two frames it is the
            // shortest spec.
            return new AnimationData("effect02008.png", 1, 1, 2,
                  new int[] { 200, 50 });
         case 18:
            return new AnimationData("effect02009.png", 0, 2, 4,
                  new int[] { 100, 100, 50, 50 });
         default:
            // Unknown IDs, including 0 and negative values, return null, so the result needs a
            // null check before use.
            return null;
      }
   }
}
