package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A mini-game stage, read by opcode 51 ahead of StageData's list index. */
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
  }
}
