/*
 * Holds one page of a map event: the conditions under which it applies, the settings it gives the
 * event's character, and the list of commands it runs. The constructor reads the page's record
 * from GameEngine.instance.reader. tryTrigger tests the conditions against global switches,
 * self-switch bits in tileMap.buffer and counters. When the page becomes the active one, it copies
 * the settings onto the owner's character and, depending on triggerType and the hero's position,
 * hands the command list to executeActions. executeActions interprets the commands and calls
 * itself again for nested lists (battle outcomes, choice results, mini-game outcomes), so every
 * nested run shares this page's finished flag and the static stopped flag.
 */
package unnamed;

import current.ItemRegistry;
import current.RPGMIDlet;
import current.ShopItem;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements ResultListener so a ChoiceMenu given this page can hand the chosen entry's command
 * list back through onResult.
 */
public final class EventPage implements ResultListener
{

  /**
   * Position of this page in owner.pages, taken when the page is built; tryTrigger compares it
   * with owner.lastPage to tell whether the active page has changed.
   */
  private byte index;

  /**
   * Index into gameState.flagsUnlocked that must be on for the page to apply; a negative value
   * drops the condition in tryTrigger but makes fire skip trigger type 3.
   */
  private short switchId;

  /**
   * Second global switch condition, tested after the self-switch; negative disables it.
   */
  private short secondSwitchId;

  /**
   * Counter index for the condition counters[variableId] >= variableValue; negative disables it.
   */
  private short variableId;

  /**
   * Lower bound for the counter condition, inclusive: with counter 5 and value 5 the page still
   * applies.
   */
  private short variableValue;

  /**
   * Which self-switch bit (0 to 3, masks 1, 2, 4, 8) of the owner's byte in tileMap.buffer must be
   * set; negative disables the check, and values above 3 make the page never apply.
   */
  private byte flagIndex;

  /**
   * How the page starts: 0 only through fire, 1 when the hero stops on the event's tile, 2 when
   * the hero faces the event and is ready for input, 3 on every activating tryTrigger, 4 when the
   * hero stands on the tile ready for input. Stays -1 if the stream read fails before it.
   */
  private byte triggerType = -1;
  
  /**
   * Event owning the page; pages built with the two-argument constructor have none, and
   * executeActions checks for that before touching the character.
   */
  private MapEvent owner;
  
  /**
   * Commands run by tryTrigger and fire; executeActions casts every element to BaseScreen and
   * dispatches on its commandType.
   */
  Vector actions = new Vector();

  /**
   * Image name for the owner's character; when empty, tryTrigger still loads it but copies none of
   * the other settings.
   */
  private String text = "";
  
  /**
   * Movement script passed by reference to the character's script field when the page becomes
   * active.
   */
  private Vector path;
  
  // settings applied to the event's character when this page becomes active
  private byte frame = 0;
  
  /**
   * Copied to the character's aiMode.
   */
  private byte moveType;

  /**
   * Passed to setDefaultSpeed; keeps 4 when the record has no settings.
   */
  private byte spriteMode = 4;
  
  /**
   * Copied to the character's idleThreshold; keeps 4 when the record has no settings.
   */
  private byte spriteState = 4;
  
  private boolean stopOnEnd;
  
  private boolean keepFrame;
  
  private boolean flipX;
  
  private boolean flipY;
  
  private boolean clearGrid;
  
  /**
   * Copied to the character's scripted field.
   */
  private boolean lockFlag;
  
  /**
   * Nonzero moves the character into another object list by setting spawnIndex to this value.
   */
  private byte kindChange;
  
  private boolean hideFlag;
  
  /**
   * Shared by every page; command 41 sets it, after which executeActions skips all commands.
   * Nothing in this class clears it.
   */
  public static boolean stopped = false;
  
  /**
   * Set once this page has run a scene change; from then on tryTrigger no longer calls the
   * character's update.
   */
  private boolean loadedFlag = false;

  /**
   * Ends the command loop of executeActions, and because nested lists run on the same page, it
   * also ends any outer list still running.
   */
  private boolean finished = false;
  
  
  /**
   * Reads one page record in a fixed order: a boolean saying whether settings follow, the trigger
   * byte, four shorts (switch, second switch, counter index, counter bound) and the self-switch
   * byte, then, if settings follow, thirteen more values. The reads must stay in the stream's
   * layout, since any change shifts every later field. On an IOException the trace is printed and
   * the fields not yet read keep their defaults.
   */
  public EventPage(MapEvent owner, Vector path)
  {
    try
    {
      this.owner = owner;
      this.path = path;
      boolean hasSettings = GameEngine.instance.reader.readBoolean();
      this.triggerType = GameEngine.instance.reader.readByte();
      this.switchId = GameEngine.instance.reader.readShort();
      this.secondSwitchId = GameEngine.instance.reader.readShort();
      this.variableId = GameEngine.instance.reader.readShort();
      this.variableValue = GameEngine.instance.reader.readShort();
      this.flagIndex = GameEngine.instance.reader.readByte();
      
      // Equals the page's position only if the page is added to owner.pages after this constructor
      // and the earlier pages were already added; with two pages present it becomes 2.
      this.index = (byte)owner.pages.size();
      
      // Without settings the page keeps the defaults, so text stays empty and activation only
      // reloads an empty image name and sets frame 0.
      if (hasSettings)
      {
          this.spriteMode = GameEngine.instance.reader.readByte();
          this.spriteState = GameEngine.instance.reader.readByte();
          this.moveType = GameEngine.instance.reader.readByte();
          this.stopOnEnd = GameEngine.instance.reader.readBoolean();
          this.keepFrame = GameEngine.instance.reader.readBoolean();
          this.text = GameEngine.instance.reader.readUTF();
          this.frame = GameEngine.instance.reader.readByte();
          this.flipX = GameEngine.instance.reader.readBoolean();
          this.flipY = GameEngine.instance.reader.readBoolean();
          this.clearGrid = GameEngine.instance.reader.readBoolean();
          this.lockFlag = GameEngine.instance.reader.readBoolean();
          this.kindChange = GameEngine.instance.reader.readByte();
          this.hideFlag = GameEngine.instance.reader.readBoolean();
      }
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds a page with only a trigger and a switch. The other condition fields are left at 0, not
   * -1, so they are not disabled, and owner stays null. fire and executeActions can run such a
   * page, since both test only the switch and owner.
   */
  public EventPage(byte triggerType, short switchId)
  {
    this.triggerType = triggerType;
    this.switchId = switchId;
  }

  /**
   * Returns whether all conditions hold; activate decides only whether commands may also run,
   * while the settings and lastPage are updated either way. Each condition is tested only while
   * the previous ones passed.
   */
  public final boolean tryTrigger(boolean activate)
  {
    boolean active = true;
    // The switch value replaces the starting true, so switch 7 off makes the page inactive at
    // once.
    if (this.switchId >= 0)
      active = GameEngine.instance.gameState.flagsUnlocked[this.switchId];
    if (active && this.flagIndex >= 0)
    {
      boolean previous = active;
      MapEvent event = this.owner;
      byte selfSwitch = this.flagIndex;
      boolean switchOn;
      if (selfSwitch == -1)
        switchOn = true;
      else
      {
        // The owner's self-switch byte is found by event id in the current map's buffer. Example:
        // eventFlags 5 (bits 1 and 4) with flagIndex 2 gives 5 & 4 = 4, on; with flagIndex 1 it
        // gives 5 & 2 = 0, off.
        byte eventFlags = GameEngine.instance.tileMap.buffer[event.id];
        switch(selfSwitch)
        {
        default:
          switchOn = false;
          break;
        case 0:
          switchOn = (eventFlags & 1) != 0;
          break;
        case 1:
          switchOn = (eventFlags & 2) != 0;
          break;
        case 2:
          switchOn = (eventFlags & 4) != 0;
          break;
        case 3:
          switchOn = (eventFlags & 8) != 0;
          break;
        }
      }
      active = previous & switchOn;
    }
    if(active && this.secondSwitchId >= 0)
      active &= GameEngine.instance.gameState.flagsUnlocked[this.secondSwitchId];
    if(active && this.variableId >= 0)
      active &= GameEngine.instance.gameState.counters[this.variableId] >= this.variableValue;
    if(active)
    {
      // Settings are applied only when a different page becomes active, so re-evaluating the same
      // page each call keeps the script and image. Example: lastPage 0 and page 1 passes, so
      // settings apply and lastPage becomes 1; the next call skips this block.
      if (this.owner.lastPage != index)
      {
        this.owner.character.imageName = this.text;
        // The image is loaded before the check for an empty name, so even a page with no image
        // replaces the character's image.
        this.owner.character.loadImage(this.owner.character.imageName, 3, 4);
        if(!this.text.equals(""))
        {
          // Page fields feed differently named character fields: spriteMode goes to the default
          // speed, stopOnEnd to loopScript, keepFrame to passThrough, spriteState to
          // idleThreshold, flipX and flipY to the two animation flags, clearGrid to hasNoImage,
          // and hideFlag to hidden.
          this.owner.character.setDefaultSpeed(this.spriteMode);
          this.owner.character.loopScript = this.stopOnEnd;
          this.owner.character.passThrough = this.keepFrame;
          this.owner.character.idleThreshold = this.spriteState;
          this.owner.character.aiMode = this.moveType;
          this.owner.character.script = this.path;
          this.owner.character.animateWhileMoving = this.flipX;
          this.owner.character.animateWhenIdle = this.flipY;
          this.owner.character.hasNoImage = this.clearGrid;
          this.owner.character.scripted = this.lockFlag;
          this.owner.character.hidden = this.hideFlag;
          // spawnIndex changes between removal and addObject, so removal uses the old kind's list
          // and addObject sees the new value. A character whose spawnIndex is not 1, 2 or 3 keeps
          // its list and its spawnIndex.
          if(this.kindChange != 0)
            switch(this.owner.character.spawnIndex)
            {
            default:
              break;

            case 1:
              this.owner.character.map.typeOneObjects.removeElement(this.owner.character);
              this.owner.character.spawnIndex = this.kindChange;
              this.owner.character.map.addObject(this.owner.character);
              break;

            case 2:
              this.owner.character.map.typeTwoObjects.removeElement(this.owner.character);
              this.owner.character.spawnIndex = this.kindChange;
              this.owner.character.map.addObject(this.owner.character);
              break;

            case 3:
              this.owner.character.map.typeThreeObjects.removeElement(this.owner.character);
              this.owner.character.spawnIndex = this.kindChange;
              this.owner.character.map.addObject(this.owner.character);
              break;
            }
          // Zeroes the character's cell in map.blockFlags, indexed [tileY][tileX].
          if(this.clearGrid)
            this.owner.character.map.blockFlags[this.owner.character.tileY][this.owner.character.tileX] = 0;
        }
        // The same byte sets both the frame and the direction, and it is applied even when the
        // page has no image.
        this.owner.character.setFrame(this.frame);
        this.owner.character.setDirection(this.frame);
      }
      // Set on every passing call, which is what lets the check above skip repeated applications.
      this.owner.lastPage = index;
      // With activate false the page is only evaluated and its settings applied; no command runs.
      if(activate)
        switch(this.triggerType)
        {
        default:
          break;

        // Needs the hero to have finished moving (moveRemaining 0) on the event's own tile.
        case 1:
          if(GameEngine.instance.hero.moveRemaining == 0 && GameEngine.instance.hero.tileX == this.owner.character.tileX && GameEngine.instance.hero.tileY == this.owner.character.tileY)
          {
            GameEngine.instance.hero.setStandFrame();
            this.executeActions(this.actions);
          }
          break;

        // The hero must be ready for input and facing the event on a neighbouring tile. Facing 0
        // matches an event one row below, 3 one row above, 6 one column left and 9 one column
        // right. Example: hero at (4,5) facing 9 starts an event at (5,5). The hero's stand frame
        // is set even when no neighbour matches.
        case 2:
          if(GameEngine.instance.hero.inputReady)
          {
            GameEngine.instance.hero.setStandFrame();
            switch(GameEngine.instance.hero.direction)
            {
            case 0:
              if(GameEngine.instance.hero.tileY + 1 == this.owner.character.tileY && GameEngine.instance.hero.tileX == this.owner.character.tileX)
                this.executeActions(this.actions);
              break;

            case 3:
              if(GameEngine.instance.hero.tileY - 1 == this.owner.character.tileY && GameEngine.instance.hero.tileX == this.owner.character.tileX)
                this.executeActions(this.actions);
              break;

            case 6:
              if(GameEngine.instance.hero.tileX - 1 == this.owner.character.tileX && GameEngine.instance.hero.tileY == this.owner.character.tileY)
                this.executeActions(this.actions);
              break;

            case 9:
              if(GameEngine.instance.hero.tileX + 1 == this.owner.character.tileX && GameEngine.instance.hero.tileY == this.owner.character.tileY)
                this.executeActions(this.actions);
              break;
            }
          }
          break;

        // Runs the commands on every activating call, with no position or input check.
        case 3:
          GameEngine.instance.hero.setStandFrame();
          this.executeActions(this.actions);
          break;

        // Like type 1 but requires input readiness instead of a finished move.
        case 4:
          if(GameEngine.instance.hero.inputReady && GameEngine.instance.hero.tileX == this.owner.character.tileX && GameEngine.instance.hero.tileY == this.owner.character.tileY)
          {
            GameEngine.instance.hero.setStandFrame();
            this.executeActions(this.actions);
          }
          break;
        }
      // The character is updated on each passing call, unless this page has already run a scene
      // change.
      if(this.owner.character.imageName != null && !loadedFlag)
          this.owner.character.update();
    }
    return active;
  }

  // A choice hands back the list of the entry picked, which runs as part of this page.
  public final void onResult(Vector actions)
  {
    this.executeActions(actions);
  }

  /**
   * Starts the page without checking the self-switch, second switch or counter. Only trigger types
   * 0 and 3 react; type 3 also needs switchId to be non-negative and on, so a negative switch
   * blocks it here although tryTrigger treats it as no condition.
   */
  public final void fire()
  {
    switch(this.triggerType)
    {
    case 0:
      this.executeActions(this.actions);
      break;

    case 3:
      if(this.switchId >= 0 && GameEngine.instance.gameState.flagsUnlocked[this.switchId])
        this.executeActions(this.actions);
      break;
    }
  }

  /**
   * Runs commands in order, dispatching on command.commandType, and a null list does nothing. Once
   * finished is set, this page runs no further command on any later call, since nothing here
   * clears it. While the static stopped flag is set, every command of every page is skipped.
   */
  public final void executeActions(Vector vector)
  {
    // -1 marks that there was no character whose facing needs restoring.
    byte originalDirection = -1;
    if(vector == null)
      return;
    // A talk (trigger 2 or 4) starts on a fresh fire press, which must be let go before the
    // page's commands read keys of their own.
    if((this.triggerType == 2 || this.triggerType == 4) && GameEngine.instance.hero.inputReady)
      Display2.waitForKeyRelease(GameEngine.instance.canvas);
    // The facing is saved before any command runs so that turns made while talking are undone at
    // the end; commands 9 and 19 refresh the saved value so their turns stay.
    if(this.owner != null && this.owner.character != null)
      originalDirection = this.owner.character.direction;
    commandLoop:
    for(int i = 0; i < vector.size() && !this.finished; i++)
    {
      BaseScreen command = (BaseScreen)vector.elementAt(i);
      // continue rather than break, so the loop still walks the rest of the list without running
      // anything.
      if(EventPage.stopped)
        continue;
      commandSwitch:
      switch(command.commandType)
      {
      case 0:
        SceneChange changeScene = (SceneChange)command;
        int mapId = changeScene.mapId;
        byte startX = changeScene.startX;
        byte startY = changeScene.startY;
        byte startDir = changeScene.startDir;
        boolean changeMusic = changeScene.changeMusic;
        boolean effectFlag = changeScene.wipeOut;
        boolean titleFlag = changeScene.typeText;
        // With wipeOut the screen wipes out and is cleared to black before the map is replaced.
        if(effectFlag)
        {
          BaseScreen.playWipeOut(5);
          Display2.clearGraphics(GameEngine.instance.graphics, 0);
          GameEngine.instance.canvas.flushGraphics();
        }
        if(changeMusic)
          TileMap.fadeOutMusic(false, 0);
        // Every reference to the old map's scene, overlays and pages is dropped before System.gc,
        // so the old map's objects can be collected before the new one is read.
        GameEngine.instance.tileMap = null;
        GameEngine.instance.overlay = null;
        GameEngine.instance.actorSprite = null;
        GameEngine.instance.sprite = null;
        GameEngine.instance.textLines = null;
        GameEngine.instance.textLayer = null;
        GameEngine.instance.sprites.clear();
        GameEngine.instance.frameCounter = 0;
        GameEngine.instance.pageA = null;
        GameEngine.instance.pageB = null;
        GameEngine.instance.pageC = null;
        GameEngine.instance.pageD = null;
        GameEngine.instance.pageE = null;
        GameEngine.instance.pageF = null;
        GameEngine.instance.pageG = null;
        System.gc();
        // The map stream must be assigned before TileMap is built, and it is closed only after the
        // hero is placed.
        GameEngine.instance.reader = GameEngine.instance.openStream(mapId);
        GameEngine.instance.tileMap = new TileMap(mapId);
        // Turned while still on the old map, where his tile and its neighbours exist; on the new
        // one they may lie outside it. setTilePosition below ends any step this starts.
        GameEngine.instance.hero.turnRandomly();
        GameEngine.instance.hero.map = GameEngine.instance.tileMap;
        // spawnIndex is taken from the new map's mode before addObject, so the hero is added under
        // that kind.
        GameEngine.instance.hero.spawnIndex = GameEngine.instance.tileMap.mode;
        GameEngine.instance.hero.map.addObject(GameEngine.instance.hero);
        // The buffer is replaced by the saved record for mapId, so self-switch bits read by
        // tryTrigger and written by command 8 now belong to the new map's events.
        GameEngine.instance.tileMap.buffer = GameEngine.instance.gameState.getRecord(mapId);
        GameEngine.instance.hero.setTilePosition(startX, startY);
        // As on any arrival, the hero's tile is blocked to the new map's characters.
        GameEngine.instance.hero.markBlocked(startX, startY);
        // A negative startDir keeps the hero's facing; 0 to 3 call faceUp, faceDown, faceLeft and
        // faceRight.
        if(startDir >= 0)
          switch(startDir)
          {
          case 0:
            GameEngine.instance.hero.faceUp();
            break;

          case 1:
            GameEngine.instance.hero.faceDown();
            break;

          case 2:
            GameEngine.instance.hero.faceLeft();
            break;

          case 3:
            GameEngine.instance.hero.faceRight();
            break;
          }
        // A close failure is only printed; the reader is set to null either way.
        try
        {
          GameEngine.instance.reader.close();
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
        GameEngine.instance.reader = null;
        GameEngine.instance.initLayers();
        if(changeMusic)
          GameEngine.instance.tileMap.playBgm();
        // The store's keys and values are emptied after every scene change, as after a shop.
        RPGMIDlet.instance.store.keys.clear();
        RPGMIDlet.instance.store.values.clear();
        // The map name is typed one more character every 35 ms, so a five-letter name takes about
        // 175 ms. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        if(titleFlag)
        {
          GameEngine GE = GameEngine.instance;
          String name = GE.tileMap.name;
          for(byte count = 0; count < name.length(); count++)
          {
            Display2.clearGraphics(GE.graphics, 0);
            GE.graphics.setColor(255, 255, 255);
            GE.graphics.drawSubstring(name, 0, count + 1, Display2.offsetX + 20, Display2.offsetY + 50, 20);
            GE.canvas.flushGraphics();
            Display2.sleep(35);
          }

          // A key still held from walking onto the event is let go first, so only a fresh press
          // ends the wait; that press is let go too before the map reads keys.
          Display2.waitForKeyRelease(GE.canvas);
          // Polls every 20 ms until any key is held.
          for(boolean waiting = true; waiting; Display2.sleep(20))
            if(GE.canvas.getKeyStates() != 0)
              waiting = false;
          Display2.waitForKeyRelease(GE.canvas);

        }
        // The new scene is started only after the title and gc, and the wipe-in plays over it.
        System.gc();
        GameEngine.instance.startScene();
        if(effectFlag)
          BaseScreen.playWipeIn(5);
        GameEngine.instance.reloadRequested = true;
        this.loadedFlag = true;
        // finished with the labelled break drops the rest of this list and, through the shared
        // flag, any outer list on this page: a scene change inside a battle's win list also ends
        // the list that held the battle.
        this.finished = true;
        break commandLoop;

      case 1:
        // When talked to (trigger type 2), the event turns back toward the hero: a hero facing 0
        // is answered by faceDown, which sets direction 3, and so on.
        if(this.owner != null && this.owner.character != null && this.triggerType == 2)
          switch(GameEngine.instance.hero.direction)
          {
          case 0:
            this.owner.character.faceDown();
            break;

          case 3:
            this.owner.character.faceUp();
            break;

          case 6:
            this.owner.character.faceRight();
            break;

          case 9:
            this.owner.character.faceLeft();
            break;
          }
        RectPainter RP = (RectPainter)command;
        // The press that closed what came before (a choice, say) must not page or close this one.
        if(!GameEngine.instance.skip)
          Display2.waitForKeyRelease(GameEngine.instance.canvas);
        
        // Starting at 10000 makes the first delay check advance a character at once unless
        // charDelay is larger.
        int displayMS = 10000;
        // Index where the current page of text starts; drawChars gets it together with pos, the
        // count of characters revealed.
        int charX = 0;

        long time = 0L;
        long now = 0L;

        int trueWidth = 0;
        int trueHeight = 0;
        // Kind 0 shows no portrait, so trueWidth and trueHeight stay 0 and the layout below uses
        // the full width.
        if(RP.kind != 0)
        {
          RectPainter RP1 = RP;
          switch(RP.sourceType)
          {
          default:
            break;
          case 0:
            BaseScreen.buffer.delete(0, BaseScreen.buffer.length());
            BaseScreen.buffer.append("/images/");
            BaseScreen.buffer.append(RP1.imageName);
            RP1.image = GameEngine.instance.loadImage(BaseScreen.buffer.toString());
            // Transform 2 is Sprite.TRANS_MIRROR, so scaled mirrors the picture horizontally here;
            // it does not resize it.
            if(RP1.scaled)
            {
              RP1.image = Image.createImage(RP1.image, 0, 0, RP1.image.getWidth(), RP1.image.getHeight(), 2);
            }
            if(RP1.hasSecond)
            {
              BaseScreen.buffer.delete(0, BaseScreen.buffer.length());
              BaseScreen.buffer.append("/images/");
              BaseScreen.buffer.append(RP1.secondImageName);
              RP1.secondImage = GameEngine.instance.loadImage(BaseScreen.buffer.toString());
              if(RP1.scaled)
              {
                RP1.secondImage = Image.createImage(RP1.secondImage, 0, 0, RP1.secondImage.getWidth(), RP1.secondImage.getHeight(), 2);
              }
            }
            break;
          // Sprite sheets come from one of two folders by sourceType, and scaled sets the sheet's
          // scale to 2.
          case 1:
            if(RP1.scaled)
            {
              RP1.spriteSheet = SpriteSheet.load(RP1.spriteName, "/file/newsprite/");
              RP1.spriteSheet.scale = 2;
            } else
            {
              RP1.spriteSheet = SpriteSheet.load(RP1.spriteName, "/file/newsprite/");
            }
            break;

          case 2:
            if(RP1.scaled)
            {
              RP1.spriteSheet = SpriteSheet.load(RP1.spriteName, "/file2/newsprite/");
              RP1.spriteSheet.scale = 2;
            } else
            {
              RP1.spriteSheet = SpriteSheet.load(RP1.spriteName, "/file2/newsprite/");
            }
            break;
          }
          // Portrait size from the image or the sheet; an unknown sourceType leaves both at 0.
          switch(RP.sourceType)
          {
          default:
            break;
          case 0:
            trueWidth = RP.image.getWidth();
            trueHeight = RP.image.getHeight();
            break;
          case 1:
          case 2:
            trueWidth = RP.spriteSheet.width();
            trueHeight = RP.spriteSheet.height();
            break;
          }
        }
        
        if(RP.wrap)
        {
          // replace each #n# marker with the value of variable n and shift the ranges behind it
          RectPainter RP2 = RP;
          // The ranges are reset first, because the loop below subtracts from them in place each
          // time the message is shown.
          RP2.restoreRanges();
          StringBuffer dst = new StringBuffer("");
          int copyFrom = 0;
          int end = RP2.rawText.length() - 1;
          int stop = -1;
          int shift = 0;
          while(true)
          {
            // Each marker must be closed by a second '#' and hold only digits, since the text
            // between is parsed as a counter index.
            int start = RP2.rawText.indexOf('#', stop + 1);
            if(start == -1)
            {
              dst.append(RP2.rawText.substring(copyFrom, end + 1));
              RP2.displayText = dst.toString();
              break;
            }
            // For a marker at index 0 nothing precedes it, so no text is copied before the value.
            int delta = start != 0 ? start - 1 : 0;
            stop = RP2.rawText.indexOf('#', start + 1);
            if(start != 0)
              dst.append(RP2.rawText.substring(copyFrom, delta + 1));
            int num = Integer.parseInt(RP2.rawText.substring(start + 1, stop));
            String term = String.valueOf(GameEngine.instance.gameState.counters[num]);
            dst.append(term);
            copyFrom = stop + 1;
            end = RP2.rawText.length() - 1;
            // pad is the marker's length minus the value's length. Example: "Gold #3# left" with
            // counters[3] = 7 finds start 5 and stop 7; "Gold " is copied, "7" appended, and pad =
            // 7 - 4 - 1 = 2.
            int pad = stop - (start - 1) - term.length();
            // start - shift is the marker's position in the output so far. A range holding the
            // marker loses pad at its end; a range lying after the marker moves back by pad at
            // both ends.
            for(int index2 = 0; index2 < RP2.ranges.length; index2++)
              if(start - shift >= RP2.ranges[index2][1] && start - shift < RP2.ranges[index2][2])
              {
                RP2.ranges[index2][2] = RP2.ranges[index2][2] - pad;
              } else
              if(start - shift < RP2.ranges[index2][2])
              {
                RP2.ranges[index2][1] = RP2.ranges[index2][1] - pad;
                RP2.ranges[index2][2] = RP2.ranges[index2][2] - pad;
              }

            shift += pad;
          }
        } else
        {
          // Without wrap the raw text, markers included, is shown as it is.
          RP.displayText = RP.rawText;
        }
        
        int cols = 0;
        
        int charW = Display2.charWidth;
        int xStart = 0;
        // Text beside the portrait: the columns fit in the width left over less 8 px, are centred
        // there, and start after the portrait. Example: width 176, portrait 48, charWidth 12 give
        // cols 10 and xStart (176 - 48 - 120) / 2 + 48 = 52.
        if(RP.kind == 1)
        {
          cols = (Display2.screenWidth - trueWidth - 8) / charW;
          xStart = (Display2.screenWidth - trueWidth - (cols * charW)) / 2;
          xStart += trueWidth;
        } else
        {
          // For kinds 3 and 4 not bottom-aligned, xAlign 0 puts text right of the portrait, 1 uses
          // the full width from x 0, and 2 narrows the text from x 0 to leave room for the
          // portrait on the right.
          if((RP.kind == 3 || RP.kind == 4) && !RP.bottomAligned)
            switch(RP.xAlign)
            {
            default:
              break;
            case 0:
              cols = (Display2.screenWidth - trueWidth - 8) / charW;
              xStart = (Display2.screenWidth - trueWidth - (cols * charW)) / 2;
              xStart += trueWidth;
              break;
            case 1:
              cols = (Display2.screenWidth - 8) / charW;
              xStart = 0;
              break;
            case 2:
              cols = (Display2.screenWidth - trueWidth - 8) / charW;
              xStart = 0;
              break;
            }
          else
          {
            // Full-width text centred: with width 176 and charWidth 12, cols = 168 / 12 = 14 and
            // xStart = (176 - 168) / 2 = 4.
            cols = (Display2.screenWidth - 8) / charW;
            xStart = (Display2.screenWidth - (cols * charW)) / 2;
          }
        }
        // yAlign puts the box of RP.height at the top, centre or bottom; other values keep the
        // previous baseY.
        switch(RP.yAlign)
        {
        case 0:
          RP.baseY = 0;
          break;
        case 1:
          RP.baseY = (Display2.screenHeight - RP.height) / 2;
          break;
        case 2:
          RP.baseY = Display2.screenHeight - RP.height;
          break;
        }
        // In box mode 0 the name box is as wide as its text plus twice the width of screenLayer,
        // aligned by boxAlignX and placed one screenLayer height above the message box.
        if(RP.showBox)
          if(RP.boxMode == 0)
          {
            RP.boxWidth = RP.boxText.length() * Display2.charWidth + (GameEngine.instance.screenLayer.getWidth() << 1);
            switch(RP.boxAlignX)
            {
            case 0:
              RP.boxX = 0;
              break;
            case 1:
              RP.boxX = (Display2.screenWidth - RP.boxWidth) / 2;
              break;
            case 2:
              RP.boxX = Display2.screenWidth - RP.boxWidth;
              break;
            }
            RP.boxY = RP.baseY - GameEngine.instance.screenLayer.getHeight();
          }
        // Three text rows, each lineHeight apart, starting 5 px below the box top.
        RP.rowY0 = 0 * Display2.lineHeight + 5 + RP.baseY;
        RP.rowY1 = 1 * Display2.lineHeight + 5 + RP.baseY;
        RP.rowY2 = 2 * Display2.lineHeight + 5 + RP.baseY;
        RP.charsPerLine = cols;
        RP.visibleCols = cols;
        RP.lastCol = RP.visibleCols - 1;
        // Portrait placement: kind 1 sits inside the box at x 4, kind 2 stands on top of the box,
        // and kinds 3 and 4 have their bottom on the box's bottom edge. imgYAdj follows boxAlignY
        // to a row, the middle of the portrait or its bottom line.
        switch(RP.kind)
        {
        case 1:
          RP.imgX = 4;
          RP.imgY = RP.baseY + 3;
          switch(RP.boxAlignY)
          {
          case 0:
            RP.imgYAdj = RP.rowY0;
            break;
          case 1:
            RP.imgYAdj = RP.rowY1;
            break;
          case 2:
            RP.imgYAdj = RP.rowY2;
            break;
          }
          break;
        case 2:
          switch(RP.xAlign)
          {
          case 0:
            RP.imgX = 0;
            break;
          case 1:
            RP.imgX = (Display2.screenWidth - trueWidth) / 2;
            break;
          case 2:
            RP.imgX = Display2.screenWidth - trueWidth;
            break;
          }
          RP.imgY = RP.baseY - trueHeight;
          switch(RP.boxAlignY)
          {
          case 0:
            RP.imgYAdj = RP.imgY;
            break;
          case 1:
            RP.imgYAdj = RP.imgY + (trueHeight - Display2.lineHeight) / 2;
            break;
          case 2:
            RP.imgYAdj = RP.imgY + trueHeight - Display2.lineHeight;
            break;
          }
          break;
        case 3:
        case 4:
          switch(RP.xAlign)
          {
          case 0:
            RP.imgX = 0;
            break;
          case 1:
            RP.imgX = (Display2.screenWidth - trueWidth) / 2;
            break;
          case 2:
            RP.imgX = Display2.screenWidth - trueWidth;
            break;
          }
          RP.imgY = (RP.baseY + RP.height) - trueHeight;
          switch(RP.boxAlignY)
          {
          case 0:
            RP.imgYAdj = RP.imgY;
            break;
          case 1:
            RP.imgYAdj = RP.imgY + (trueHeight - Display2.lineHeight) / 2;
            break;
          case 2:
            // With bottomAligned the mark sits one line plus 3 px above the box top.
            if(RP.bottomAligned)
              RP.imgYAdj = (RP.baseY - 3) - Display2.lineHeight;
            else
              RP.imgYAdj = RP.imgY + trueHeight - Display2.lineHeight;
            break;
          }
          break;
        }
        // position of the page cursor image
        
        int imgPosX = xStart + (cols * charW) - 10;
        // The page cursor sits 10 px left of the text's right edge and 13 px above the box bottom.
        int imgPosY = RP.baseY + RP.height - 13;

        RP.frameStart = System.currentTimeMillis();
        int pos = 0;
        while (pos < RP.displayText.length())
        {
          // A true result makes the loop stop at a page break, wait for a key and start the next
          // page at pos.
          boolean spaceFlag = RP.drawChars(RP.displayText, GameEngine.instance.graphics, xStart, charX, pos, cols);
          GameEngine.instance.canvas.flushGraphics();
          if (pos >= RP.displayText.length())
            break;
          if(spaceFlag)
          {
            int waitCounter = 0;
            Display2.repaintCanvas(GameEngine.instance.canvas);
            int cursorY = imgPosY;

            // In skip mode page breaks go on without waiting.
            if (!GameEngine.instance.skip)
            {
              RP.frameStart = System.currentTimeMillis();
              while(GameEngine.instance.canvas.getKeyStates() == 0)
              {
                // The cursor drops 3 px from the eleventh frame and returns after the twentieth, a
                // bob of about 21 frames.
                if(++waitCounter > 10)
                  cursorY = imgPosY + 3;
                if(waitCounter > 20)
                {
                  waitCounter = 0;
                  cursorY = imgPosY;
                }
                time = System.currentTimeMillis();
                RP.drawChars(RP.displayText, GameEngine.instance.graphics, xStart, charX, pos, cols);
                GameEngine.instance.graphics.drawImage(GameEngine.instance.cursorImage, imgPosX, cursorY, 0);
                GameEngine.instance.canvas.flushGraphics();
                RectPainter.waitFrame(time);
                RP.lastTick = System.currentTimeMillis();
              }
            }
            // The next page starts where this one ended.
            charX = pos;
            Display2.repaintCanvas(GameEngine.instance.canvas);
          } else
          {
            // No page break: only the frame pacing.
            RectPainter.waitFrame(time);
          }
          // Fire jumps pos to the end of the current page. Columns are counted, a '\n' advances to
          // the next row boundary, and the count stops at cols * lines - 1 or at the end of the text.
          if(!GameEngine.instance.skip && GameEngine.instance.canvas.getKeyStates() == GameCanvas.FIRE_PRESSED)
          {
            // At most cols * lines - 1 columns or the rest of the text are counted from charX.
            int minPos = Math.min((cols * RP.lines) - 1, (RP.displayText.length() - 1) - charX);
            int column = 0;
            int idx;
            for(idx = charX; idx < charX + minPos; idx++)
            {
              column++;
              if(RP.displayText.charAt(idx) == '\n')
              {
                int pad;
                // A newline moves column on to the next multiple of cols; on the last row pad is
                // one less. Example: cols 10 and a newline met at column 4 gives pad 4 and column
                // 10.
                if(column > cols * (RP.lines - 1))
                  pad = (column % cols) - 1;
                else
                  pad = column % cols;
                column += cols - pad;
              }
              if(column > (cols * RP.lines) - 1)
                break;
            }

            // pos is set one short of idx; the delay check below may then add the last one.
            pos = idx - 1;
          }
          // Elapsed time is added only once at least 33 ms have passed since time; shorter gaps
          // are slept off first. A charDelay of 0 reveals one character per pass, larger values
          // wait roughly that many ms per character.
          if(displayMS >= RP.charDelay)
          {
            pos++;
            displayMS = 0;
            time = System.currentTimeMillis();
          } else
          {
            now = System.currentTimeMillis();
            long frameTime = now - time;
            if(frameTime < 33L)
            {
              int wait = (int)(33L - frameTime);
              try
              {
                Thread.sleep(wait);
              }
              catch(Exception exception)
              {
              }
            } else
            {
              displayMS += frameTime;
              time = System.currentTimeMillis();
            }
            RP.lastTick = System.currentTimeMillis();
          }
        }
        // With all text shown, the whole message is redrawn at about 30 frames a second until a
        // key is held.
        Display2.repaintCanvas(GameEngine.instance.canvas);
        if(!GameEngine.instance.skip)
        {
          RP.frameStart = System.currentTimeMillis();
          while(GameEngine.instance.canvas.getKeyStates() == 0)
          {
            now = System.currentTimeMillis();
            RP.drawChars(RP.displayText, GameEngine.instance.graphics, xStart, charX, RP.displayText.length(), cols);
            GameEngine.instance.canvas.flushGraphics();
            long t = System.currentTimeMillis() - now;
            if(t < 33L)
            {
              int wait = (int)(33L - t);
              try
              {
                Thread.sleep(wait);
              }
              catch(Exception exception)
              {
              }
            }
            RP.lastTick = System.currentTimeMillis();
          }
          // The closing press is used up here, but for an arrow, which walks the hero on.
          Display2.waitForKeyReleaseButArrows(GameEngine.instance.canvas);
        }
        // The portrait resources are dropped, so the next showing loads them again.
        RP.image = null;
        RP.secondImage = null;
        RP.spriteSheet = null;
        Display2.repaintCanvas(GameEngine.instance.canvas);
        break;

      case 2:
        // Battles run only while GameData.battlesEnabled is true; otherwise the command is skipped
        // along with all of its outcome lists.
        if(!GameData.battlesEnabled)
          continue;
        BattleCommand BC = (BattleCommand)command;
        EventPage battle = this;
        int battlePos[] = BC.params;
        Vector winVec = BC.winActions;
        Vector drawVec = BC.drawActions;
        Vector loseVec = BC.loseActions;
        TileMap.pauseMusic();
        // The battle runs to its end inside play; won and lost are read afterwards.
        GameState battleScreen = new GameState(GameEngine.instance.canvas, GameEngine.instance.graphics, battlePos);
        battleScreen.play();
        boolean battleFlag1 = battleScreen.won;
        boolean battleFlag2 = battleScreen.lost;
        // The battle's cached image is released before the outcome lists run.
        GameState.cachedImage = null;
        System.gc();
        // A loss runs its list first. When the battle is not also won, the draw branch below
        // follows: with no draw list the game ends, otherwise the draw list runs after the loss
        // list.
        if(battleFlag2)
        {
          if(loseVec != null)
            battle.executeActions(loseVec);
          TileMap.playMusic("/sound/", TileMap.currentBgm, -1);
        }
        boolean endFlag = false;
        if(battleFlag1)
        {
          if(winVec != null)
            battle.executeActions(winVec);
          TileMap.playMusic("/sound/", TileMap.currentBgm, -1);
          endFlag = false;
        } else
        if(drawVec == null)
        {
          // A battle not won with no draw list ends the game, and the rest of this list is
          // dropped.
          GameEngine.instance.gameOver();
          endFlag = true;
        } else
        {
          battle.executeActions(drawVec);
          endFlag = false;
        }
        if(endFlag)
        {
          this.finished = true;
          break commandLoop;
        }
        
        break;

      case 3:
        ShopCommand shopCommand = (ShopCommand)command;
        Vector shopItems = shopCommand.items;
        int shopMoney = shopCommand.money;
        int shopMode = shopCommand.mode;
        String shopTitle = shopCommand.title;
        String buyLabel = shopCommand.buyLabel;
        String sellLabel = shopCommand.sellLabel;
        String yesText = shopCommand.yesText;
        String noText = shopCommand.noText;
        String emptyText = shopCommand.emptyText;
        // The shop screen runs until closed inside run.
        TradeScreen TS = new TradeScreen(GameEngine.instance.canvas, GameEngine.instance.graphics, shopItems, shopMoney, shopMode, shopTitle, buyLabel, sellLabel, yesText, noText, emptyText);
        TS.run();
        // As after a scene change, the store is emptied.
        RPGMIDlet.instance.store.keys.clear();
        RPGMIDlet.instance.store.values.clear();
        System.gc();
        Display2.repaintCanvas(GameEngine.instance.canvas);
        break;

      case 4:
        ActionCommand playCmd = (ActionCommand)command;
        String playFile = playCmd.text;
        // A missing file name is passed as an empty string.
        if(playFile == null)
          playFile = "";
        TileMap.playMusic("/sound/", playFile, -1);
        break;

      case 5:
        ActionCommand stopCmd = (ActionCommand)command;
        TileMap.fadeOutMusic(stopCmd.flag, stopCmd.number);
        break;

      case 6:
        ActionCommand switchCmd = (ActionCommand)command;
        int switchIndex = switchCmd.number;
        boolean bSwitch = switchCmd.flag;
        // switchIndex must be within flagsUnlocked.
        GameEngine.instance.gameState.flagsUnlocked[switchIndex] = bSwitch;
        break;

      case 7:
        ActionCommand varCmd = (ActionCommand)command;
        int varId = varCmd.number;
        int varOp = varCmd.op;
        int varSrc = varCmd.source;
        int varMin = varCmd.minValue;
        int varMax = varCmd.maxValue;
        int varVal = 0;
        // The operand is minValue itself (source 0), the counter numbered minValue (1) or a random
        // value from minValue to maxValue inclusive (2): with 3 and 5, range 3 gives 3, 4 or 5.
        switch(varSrc)
        {
        case 0:
          varVal = varMin;
          break;
        case 1:
          varVal = GameEngine.instance.gameState.counters[varMin];
          break;
        case 2:
          int range = varMax - varMin + 1;
          java.util.Random r = MapCharacter.random;
          varVal = Math.abs(r.nextInt()) % range + varMin;
          break;
        }
        // Ops 0 to 5 are set, add, subtract, multiply, divide and remainder; any other op leaves
        // the counter as it was.
        switch(varOp)
        {
        case 0:
          GameEngine.instance.gameState.counters[varId] = varVal;
          break;
        case 1:
          GameEngine.instance.gameState.counters[varId] += varVal;
          break;
        case 2:
          GameEngine.instance.gameState.counters[varId] -= varVal;
          break;
        case 3:
          GameEngine.instance.gameState.counters[varId] *= varVal;
          break;
        case 4:
          GameEngine.instance.gameState.counters[varId] /= varVal;
          break;
        case 5:
          GameEngine.instance.gameState.counters[varId] %= varVal;
          break;
        }
        // Counters never stay negative: 2 minus 5 gives -3, stored as 0.
        if(GameEngine.instance.gameState.counters[varId] < 0)
          GameEngine.instance.gameState.counters[varId] = 0;
        break;

      case 8:
        ActionCommand flagCmd = (ActionCommand)command;
        MapEvent event = this.owner;
        int selfSwitchIndex = flagCmd.number;
        boolean bFlag = flagCmd.flag;
        // Writes the same bits tryTrigger reads. Example: byte 1 with index 2 set becomes 5;
        // clearing index 0 then gives 4. Indexes above 3 write the byte back unchanged.
        byte eventFlags = GameEngine.instance.tileMap.buffer[event.id];
        switch(selfSwitchIndex)
        {
        case 0:
          if(bFlag)
            eventFlags |= 1;
          else
            eventFlags &= ~1;
          break;

        case 1:
          if(bFlag)
            eventFlags |= 2;
          else
            eventFlags &= ~2;
          break;

        case 2:
          if(bFlag)
            eventFlags |= 4;
          else
            eventFlags &= ~4;
          break;

        case 3:
          if(bFlag)
            eventFlags |= 8;
          else
            eventFlags &= ~8;
          break;
        }
        GameEngine.instance.tileMap.buffer[event.id] = eventFlags;
        break;

      case 9:
        ((ScriptCall)command).execute();
        // The facing the script left is kept rather than undone at the end.
        if(this.owner != null && this.owner.character != null)
          originalDirection = this.owner.character.direction;
        break;

      case 10:
        GameEngine.instance.quit();
        break;

      case 11:
        ((ExecCommand)command).execute();
        break;

      case 12:
        ActionCommand playSoundCmd = (ActionCommand)command;
        int loop = playSoundCmd.number;
        String file = playSoundCmd.text;
        if(file == null)
          file = "";
        TileMap.playSound(file, loop);
        break;

      case 13:
        ActionCommand stopSoundCmd = (ActionCommand)command;
        int loop2 = stopSoundCmd.number;
        
        // The command's number is multiplied by 1000, so 2 passes 2000.
        TileMap.stopSound(loop2 * 1000);
        break;

      case 14:
        ((InputCommand)command).execute();
        break;

      case 15:
        ((ActionCommand)command).applyScreenEffect();
        break;

      case 16:
        ActionCommand store = (ActionCommand)command;
        int amount = 0;
        boolean setMode = store.flag;
        int idx = store.number;
        int type = store.op;
        int value = store.source;
        // The amount is the literal source for type 0 or the counter numbered source for type 1;
        // other types pass 0. flag chooses setValue or resetValue.
        switch(type)
        {
        case 0:
          amount = value;
          break;
        case 1:
          amount = GameEngine.instance.gameState.counters[value];
          break;
        }
        if(setMode)
          RPGMIDlet.instance.store.setValue(idx, amount);
        else
          RPGMIDlet.instance.store.resetValue(idx, amount);
        break;

      case 17:
        ActionCommand store2 = (ActionCommand)command;
        int flagValue = 0;
        boolean setFlagMode = store2.flag;
        int idx2 = store2.number;
        int type2 = store2.op;
        // Unlike command 16, number chooses literal or counter and op holds the value.
        switch(idx2)
        {
        case 0:
          flagValue = type2;
          break;
        case 1:
          flagValue = GameEngine.instance.gameState.counters[type2];
          break;
        }
        if(setFlagMode)
          RPGMIDlet.instance.store.setFlag(flagValue);
        else
          RPGMIDlet.instance.store.clearFlag(flagValue);
        break;

      case 18:
        ActionCommand actorCmd = (ActionCommand)command;
        String fileName = actorCmd.text;
        // The command's number and op place the sprite, shifted by the screen offset.
        int offX = actorCmd.number + Display2.offsetX;
        int offY = actorCmd.op + Display2.offsetY;
        Image actorImage = null;
        try
        {
          actorImage = Image.createImage((new StringBuffer()).append("/images/").append(fileName).toString());
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
        GameEngine.instance.actorSprite = new Sprite(actorImage, actorImage.getWidth(), actorImage.getHeight());
        GameEngine.instance.actorSprite.setPosition(offX, offY);
        // The reference pixel is the image centre, so later transforms turn it about its middle.
        GameEngine.instance.actorSprite.defineReferencePixel(actorImage.getWidth() / 2, actorImage.getHeight() / 2);
        GameEngine.instance.renderFrame();
        GameEngine.instance.canvas.flushGraphics();
        break;

      case 19:
        ((ActionCommand)command).applyTo(this.owner.character);
        // The facing 19 sets is kept at the end, as a script's is.
        originalDirection = this.owner.character.direction;
        break;

      // This page is the listener, so the picked list returns through onResult and runs here.
      case 20:
        ((ChoiceMenu)command).runMenu(this);
        break;

      case 21:
        ActionCommand toggleCmd = (ActionCommand)command;
        boolean hudFlag = toggleCmd.flag;
        GameEngine.instance.hudVisible = hudFlag;
        break;

      case 22:
        ActionCommand vibCmd = (ActionCommand)command;
        int duration = vibCmd.number;
        // Display.vibrate takes the duration in milliseconds.
        Display.getDisplay(RPGMIDlet.instance).vibrate(duration);
        break;

      case 23:
        ActionCommand animCmd = (ActionCommand)command;
        switch(animCmd.number)
        {
        default:
          break;

        case 0:
          try
          {
            Image bgImg = Image.createImage("/images/system/openimage.png");
            Layer bg = new Sprite(bgImg, bgImg.getWidth(), bgImg.getHeight());
            Image textImg = Image.createImage("/images/system/opentext.png");
            Layer text = new Sprite(textImg, textImg.getWidth(), textImg.getHeight());
            Image frameImg = Image.createImage("/images/system/openframe.png");
            Sprite frame = new Sprite(frameImg, frameImg.getWidth(), frameImg.getHeight());
            // The text slides in from off the left edge one pixel per frame while the background
            // slides left from x 176. The loop ends when the text reaches x 176 or fire is
            // pressed. At 50 ms per frame, text 60 px wide takes 236 frames, about 12 s.
            // LayerManager paints earlier-appended layers on top, so the text lies over the frame,
            // which lies over the background.
            text.setPosition(-text.getWidth(), 50);
            bg.setPosition(176, 0);
            LayerManager manager = new LayerManager();
            // The view window is 176 by 200, painted at the screen offset.
            manager.setViewWindow(0, 0, 176, 200);
            manager.append(text);
            manager.append(frame);
            manager.append(bg);
            GameEngine.instance.graphics.setColor(0);
            do
            {
              if(text.getX() >= 176)
                break;
              Display2.clearGraphics(GameEngine.instance.graphics, 0xffffff);
              manager.paint(GameEngine.instance.graphics, Display2.offsetX, Display2.offsetY);
              Display2.paintOverlay(GameEngine.instance.graphics);
              GameEngine.instance.canvas.flushGraphics();
              if(GameEngine.instance.canvas.getKeyStates() == GameCanvas.FIRE_PRESSED)
                break;
              Display2.sleep(50);
              bg.move(-1, 0);
              text.move(1, 0);
            } while(true);
          }
          catch(IOException e)
          {
            // If any opening image fails to load, a fixed message is printed and the animation
            // does not play.
            System.out.println("\u5716\u7247\u8F09\u5165\u932F\u8AA4");
          }
          Display2.repaintCanvas(GameEngine.instance.canvas);
          break;

        case 1:
          // Ending sequence, played by the command.
          animCmd.playEnding();
          break;
        }
        // The press that ended the opening or the ending is let go before the page goes on.
        Display2.waitForKeyRelease(GameEngine.instance.canvas);
        break;

      case 24:
        ((ActionCommand)command).showSprite();
        break;

      case 25:
        ((ActionCommand)command).showOverlay();
        break;

      case 26:
        ((ActionCommand)command).showTextLines();
        break;

      case 27:
        ((ActionCommand)command).moveActorSprite();
        break;

      case 28:
        ((ActionCommand)command).animateActorSprite();
        break;

      case 29:
        GameEngine.instance.sprite = null;
        break;

      case 30:
        GameEngine.instance.actorSprite = null;
        break;

      case 31:
        ActionCommand flipCmd = (ActionCommand)command;
        int transform = flipCmd.number;
        // Applied only when an actor sprite is shown; the number is a Sprite transform constant.
        if(GameEngine.instance.actorSprite != null)
          GameEngine.instance.actorSprite.setTransform(transform);
        break;

      case 32:
        GameEngine.instance.overlay = null;
        break;

      case 33:
        // Clears the text lines together with their position, layer and shown flag.
        GameEngine.instance.textLines = null;
        GameEngine.instance.textPos = 0;
        GameEngine.instance.textLayer = null;
        GameEngine.instance.textShown = false;
        break;

      case 34:
        ActionCommand.reset();
        break;

      case 35:
        ActionCommand statusCmd = (ActionCommand)command;
        boolean sFlag = statusCmd.flag;
        int num = statusCmd.number;
        // With flag set, every item whose id equals number and is not yet selected is marked and
        // added, unless selected already holds exactly three. Without it, every selected item with
        // that id is unmarked and removed.
        if(sFlag)
        {
          ItemRegistry registry = RPGMIDlet.instance.items;
          if(registry.selected.size() != 3)
          {
            for(int k = 0; k < registry.items.size(); k++)
            {
              ShopItem item = (ShopItem)registry.items.elementAt(k);
              if(item.id == num && !ItemRegistry.contains(registry.selected, num))
              {
                item.setSelected(true);
                registry.selected.addElement(item);
              }
            }
          }
        } else
        {
          ItemRegistry registry = RPGMIDlet.instance.items;
          if(registry.selected.size() != 0)
          {
            // Walking backwards keeps the indexes still to visit valid while removeElementAt
            // shifts the later elements down.
            for(int k = registry.selected.size() - 1; k >= 0; k--)
            {
              ShopItem item = (ShopItem)registry.selected.elementAt(k);
              if(item.id == num)
              {
                item.setSelected(false);
                registry.selected.removeElementAt(k);
              }
            }
          }
        }
        break;

      case 36:
        ActionCommand confirmCmd = (ActionCommand)command;
        // With flag set only the scroll runs; otherwise the prompt and menu follow.
        BaseScreen.scrollText(TextTable.scrollLines());
        if(!confirmCmd.flag)
        {
          ActionCommand.showText(null, TextTable.promptText());
          TitleMenu TM = new TitleMenu(GameEngine.instance.canvas, GameEngine.instance.graphics);
          // When show returns false, the menu is hidden and the labels shown without the yes or no
          // screen.
          if(TM.show(true))
          {
            String options[] = TextTable.optionLines();
            Display2.repaintCanvas(GameEngine.instance.canvas);
            int yesX = 30 + Display2.offsetX;
            int yesY = 172 + Display2.offsetY;
            int noY = 189 + Display2.offsetY;
            boolean yesFlag = false;
            GameEngine.instance.graphics.setColor(0);
            GameEngine.instance.graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            // A fixed cursor image is drawn at 162, 150 beside the option lines.
            GameEngine.instance.graphics.drawImage(GameEngine.instance.cursorImage, Display2.offsetX + 162, Display2.offsetY + 150, 0);
            GameEngine.instance.graphics.setColor(0xffffff);
            for(int row = 0; row < options.length; row++)
              GameEngine.instance.graphics.drawString(options[row], 4 + Display2.offsetX, Display2.offsetY + 30 + (Display2.lineHeight * row), 0);
            GameEngine.instance.canvas.flushGraphics();
            // Each key press is let go before the next screen reads keys, so that Yes can be reached.
            Display2.waitForKeyRelease(GameEngine.instance.canvas);
            // Waits for a fresh key between releases, so the press that opened the screen does not
            // also skip it.
            while(GameEngine.instance.canvas.getKeyStates() == 0)
            {
              Display2.sleep(20);
            }
            Display2.waitForKeyRelease(GameEngine.instance.canvas);
            Display2.repaintCanvas(GameEngine.instance.canvas);
            String line1 = TextTable.titleLine1();
            String line2 = TextTable.titleLine2();
            // Up selects the first line and down the second, redrawn every 200 ms.
            while(true)
            {
              GameEngine.instance.graphics.setColor(0);
              GameEngine.instance.graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
              RectPainter.drawPanel(Display2.offsetX, Display2.offsetY + 158, Display2.screenWidth, 5 + (2 * Display2.lineHeight), GameEngine.instance.screenLayer);
              GameEngine.instance.graphics.setColor(0xffffff);
              for(int row = 0; row < options.length; row++)
                GameEngine.instance.graphics.drawString(options[row], 4 + Display2.offsetX, Display2.offsetY + 30 + (Display2.lineHeight * row), 0);

              GameEngine.instance.graphics.drawString(line1, yesX, yesY, 0);
              GameEngine.instance.graphics.drawString(line2, yesX, noY, 0);
              if(yesFlag)
              {
                GameEngine.instance.cursorLayer.setPosition(8 + Display2.offsetX, yesY);
                GameEngine.instance.cursorLayer.paint(GameEngine.instance.graphics);
              } else
              {
                GameEngine.instance.cursorLayer.setPosition(8 + Display2.offsetX, noY);
                GameEngine.instance.cursorLayer.paint(GameEngine.instance.graphics);
              }
              GameEngine.instance.canvas.flushGraphics();
              // Up and down choose yes or no, and fire confirms. Polling every 200 ms keeps one held
              // press from toggling repeatedly.
              switch(GameEngine.instance.canvas.getKeyStates())
              {
              case GameCanvas.UP_PRESSED:
                yesFlag = true;
                break;

              case GameCanvas.DOWN_PRESSED:
                yesFlag = false;
                break;

              case GameCanvas.FIRE_PRESSED:
                Display2.repaintCanvas(GameEngine.instance.canvas);
                // Yes hides the menu and shows the yes and no labels; no shows the cancel and no
                // labels.
                if(yesFlag)
                {
                  TM.hide(false, true);
                  ActionCommand.showText(null, TextTable.yesLabel());
                  ActionCommand.showText(null, TextTable.noLabel());
                } else
                {
                  ActionCommand.showText(null, TextTable.cancelLabel());
                  ActionCommand.showText(null, TextTable.noLabel());
                }
                // Leaves the whole switch, so the hide and labels after the loop are not run a
                // second time.
                break commandSwitch;

              }
              Display2.sleep(200);
            }
          }
          TM.hide(false, true);
          ActionCommand.showText(null, TextTable.yesLabel());
          ActionCommand.showText(null, TextTable.noLabel());
        }
        break;

      case 37:
        // Ends only this list; finished stays false, so an outer list on this page goes on.
        break commandLoop;

      case 38:
        ConditionCheck checkCmd = (ConditionCheck)command;
        // The check gets this page, so the branch it picks runs on it.
        checkCmd.evaluate(this);
        break;

      case 40:
        ActionCommand lockCmd = (ActionCommand)command;
        boolean inputFlag = lockCmd.flag;
        GameEngine.instance.lockInput = inputFlag;
        break;

      case 41:
        ActionCommand exitCmd = (ActionCommand)command;
        Display2.clearGraphics(GameEngine.instance.graphics, 0);
        String title = TextTable.confirmText();
        // Centres the message: 10 characters of width 12 on a 176 px screen start at x 28.
        int winWidth = title.length() * Display2.charWidth;
        int txtX = (Display2.screenWidth - winWidth) / 2;
        int txtY = Display2.screenHeight / 2;
        GameEngine.instance.canvas.flushGraphics();
        Display2.waitForKeyRelease(GameEngine.instance.canvas);
        // Redraws the message every 500 ms until a new key is held.
        while(GameEngine.instance.canvas.getKeyStates() == 0)
        {
          GameEngine.instance.graphics.setColor(0xffffff);
          GameEngine.instance.graphics.drawString(title, txtX, txtY, 0);
          GameEngine.instance.canvas.flushGraphics();
          Display2.sleep(500);
        }

        // After a key the game is reset and stopped is set, so every page skips its commands from
        // then on.
        GameEngine.instance.resetGame(true);
        EventPage.stopped = true;
        this.finished = true;
        break commandLoop;

      case 42:
        ActionCommand batchCmd = (ActionCommand)command;
        boolean batchFlag = batchCmd.flag;
        // Skip mode lets messages run without waiting for keys.
        GameEngine.instance.skip = batchFlag;
        break;

      case 43:
        BaseScreen.playWipeOut(5);
        BaseScreen.playWipeIn(5);
        break;

      case 45:
        ActionCommand timelineCmd = (ActionCommand)command;
        int timeline = timelineCmd.number;
        // Pauses for the command's number in milliseconds.
        Display2.sleep(timeline);
        break;

      case 46:
        ActionCommand jumpCmd = (ActionCommand)command;
        int index = jumpCmd.number;
        // Loads another event's page by index and fires it, so only its trigger types 0 and 3 run
        // anything.
        EventPage finalPage = TileMap.loadEvent(index);
        finalPage.fire();
        continue;

      case 47:
        ActionCommand finalCmd = (ActionCommand)command;
        String msg = finalCmd.text;
        ActionCommand.showText(null, msg);
        break;

      case 48:
        ((LoopCommand)command).execute();
        break;

      case 49:
        ((ScrollCommand)command).execute();
        break;

      case 50:
        System.gc();
        break;

      case 51:
        StageData data = (StageData)command;
        EventPage gamePage = this;
        StageData stage = data;
        boolean gameSuccess = false;
        // The mini-game runs inside this loop until it sets finished, one tick per frame.
        MiniGame game = new MiniGame(stage.data, GameEngine.instance.graphics);
        while(!game.finished)
        {
          game.timestamp = System.currentTimeMillis();
          GameEngine.instance.renderFrame();
          if(game.reader.stageType == 0)
          {
            game.updateBuoyGame();
          } else if(game.reader.stageType == 1)
          {
            game.updateStepGame();
          } else if(game.reader.stageType == 2)
          {
            game.updateHouseGame();
          }
          switch(GameEngine.instance.canvas.getKeyStates())
          {
          // A key state of exactly 53 is handled the same as fire.
          case 53:
          case GameCanvas.FIRE_PRESSED:
            if(game.reader.stageType == 0)
            {
              // Buoy stage: a press in state 2 succeeds only if the circle is on its last frame
              // and the buoy in its last two, then moves to state 4; once its text is done, state
              // 5 moves on to 6.
              if(game.state == 2)
              {
                if(game.circleSprite.getFrame() == game.circleSprite.getFrameSequenceLength() - 1 && game.buoySprite.getFrame() > game.buoySprite.getFrameSequenceLength() - 3)
                  game.success = true;
                game.counter = 0;
                game.state = 4;
              } else if(game.state == 5 && game.textDone)
                game.state = 6;
            } else if(game.reader.stageType == 1)
            {
              // Step stage: a press in state 1 succeeds only when stepProgress[1] is 3.
              if(game.state == 1)
              {
                if(game.stepProgress[1] == 3)
                  game.success = true;
                else
                  game.success = false;
                game.state = 2;
                game.counter = 0;
              } else if(game.state == 4 && game.textDone)
                game.state = 5;
            } else if(game.reader.stageType == 2)
            {
              if(game.state == 2)
              {
                // House stage: success needs the pointer's centre strictly within 9 px of the
                // gift's centre; with the gift centred at 100, centres 92 to 108 pass.
                if(game.pointSprite.getX() + game.pointSprite.getWidth() / 2 > (game.giftSprite.getX() + game.giftSprite.getWidth() / 2) - 9 && game.pointSprite.getX() + game.pointSprite.getWidth() / 2 < (game.giftSprite.getX() + game.giftSprite.getWidth() / 2) + 9)
                  game.success = true;
                else
                  game.success = false;
                game.state = 3;
                game.counter = 0;
              } else if(game.state == 5 && game.textDone)
                game.state = 6;
            }
            break;
          }
          GameEngine.instance.canvas.flushGraphics();
          // Sleeps the rest of tickInterval; an overlong frame still sleeps 1 ms.
          game.tickOffset = (int)(System.currentTimeMillis() - game.timestamp);
          if(game.tickOffset < game.tickInterval)
            Display2.sleep(game.tickInterval - game.tickOffset);
          else
            Display2.sleep(1);
        }

        // getKeyStates clears the latched presses, so the final press is not seen again by what
        // runs next.
        GameEngine.instance.canvas.getKeyStates();
        // The assignment stores the result; success runs eventList, failure runs triggers.
        if(gameSuccess = game.success)
        {
          System.out.println("\u5C0F\u904A\u6232 true");
          gamePage.executeActions(stage.eventList);
        } else
        {
          System.out.println("\u5C0F\u904A\u6232 false");
          gamePage.executeActions(stage.triggers);
        }
        break;
      }
    }

    // Restores the saved facing: 0 faces down, 3 up, 6 left and 9 right, matching the adjacency
    // codes in tryTrigger; faceUp sets direction 0 and faceDown 3. -1 means there was no character.
    if(this.owner != null && this.owner.character != null && originalDirection != -1)
      switch(originalDirection)
      {
      case 0:
        this.owner.character.faceUp();
        break;
      case 3:
        this.owner.character.faceDown();
        break;
      case 6:
        this.owner.character.faceLeft();
        break;
      case 9:
        this.owner.character.faceRight();
        break;
      }
  }
}
