/*
 * Reads one stage record field by field in a fixed order. The three phase image fields pass
 * through imageField, which turns empty into "0", while endImage, extraImage and the sound names
 * are kept as read. Every field has a default, so a stream that ends early leaves the unread
 * fields at "" or an empty reward array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A mini-game stage, read by opcode 51 ahead of StageData's list index. An image field is "0" or
 * "" for the hero's own image, an effect id of GameData.getEffectSpec, or, with its FromStage
 * flag, an image name loaded onto the hero; endImage and extraImage go by midFromStage, as
 * MiniGame reads them.
 * Sounds are file names, "" for none.
 */
public final class DataReader {
  byte stageType;
  String startImage = "";
  boolean startFromStage;
  String midImage = "";
  boolean midFromStage;
  String finalImage = "";
  boolean finalFromStage;
  String endImage = "";
  String extraImage = "";
  String sound = "";
  String bgmA = "";
  String bgmB = "";
  int[] rewardPairs = new int[0];

  public DataReader(DataInputStream stream) {
    // byte stageType, UTF startImage, boolean startFromStage, UTF midImage, boolean midFromStage,
    // UTF finalImage, boolean finalFromStage, UTF endImage, UTF extraImage, UTF sound, UTF bgmA,
    // UTF bgmB, int n, then n ints of rewardPairs (item id, percent, ...).
    try {
      this.stageType = stream.readByte();
      this.startImage = imageField(stream.readUTF());
      this.startFromStage = stream.readBoolean();
      this.midImage = imageField(stream.readUTF());
      this.midFromStage = stream.readBoolean();
      this.finalImage = imageField(stream.readUTF());
      this.finalFromStage = stream.readBoolean();
      this.endImage = stream.readUTF();
      this.extraImage = stream.readUTF();
      this.sound = stream.readUTF();
      this.bgmA = stream.readUTF();
      this.bgmB = stream.readUTF();
      // Example: n = 4 reads two pairs, such as item 7 at 50 percent and item 9 at 10 percent.
      this.rewardPairs = new int[stream.readInt()];
      for (int i = 0; i < this.rewardPairs.length; i++) {
        this.rewardPairs[i] = stream.readInt();
      }
    } catch (IOException e) {
      // StageData reads on and keeps what was read, the way it treats its own index.
      e.printStackTrace();
    }
  }

  // The update methods paint an effect for any of these fields but "0", while enterPhase takes ""
  // as "0" too; reading "" as "0" lets both agree that no effect was made.
  private static String imageField(String field) {
    return field.equals("") ? "0" : field;
  }
}
