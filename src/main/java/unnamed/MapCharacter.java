/*
 * Moves a sprite over a TileMap of 24-pixel tiles, reserving a tile in the map's blockFlags when a
 * move starts and releasing the old tile when the move completes. A move* call only checks and
 * reserves the target and sets a moving flag. The matching step* call, repeated by update once per
 * tick, advances the sprite speed pixels at a time until 24 pixels are covered. When it has been
 * idle long enough, update lets the AI mode turn randomly, chase the hero or run a command script,
 * while moveTo performs a blocking animated hop instead.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class MapCharacter extends Sprite
{
	static Random random = new Random(System.currentTimeMillis());

	/**
	 * Progress through the ten steps of moveTo's hop; it is reset to 0 after each hop.
	 */
	private double hopStep = 0.0;
	private int pixelX;
	private int pixelY;
	byte tileX;
	byte tileY;
	TileMap map;
	static final byte[] downFrames = new byte[] {3, 4, 5, 4};
	static final byte[] upFrames = new byte[] {0, 1, 2, 1};
	static final byte[] leftFrames = new byte[] {6, 7, 8, 7};
	static final byte[] rightFrames = new byte[] {9, 10, 11, 10};
	private byte frameIndex;
	byte aiMode;
	/**
	 * Holds 0, 3, 6 or 9, the first frame of the matching frame table, and nextAnimFrame and
	 * setStandFrame switch on it.
	 */
	byte direction = 0;
	byte speed = 1;
	byte defaultSpeed = 1;
	byte idleTicks;
	byte idleThreshold = 4;
	byte targetX;
	byte targetY;
	boolean movingUp;
	boolean movingDown;
	boolean movingLeft;
	boolean movingRight;
	/**
	 * Pixels left in the current tile move; every move* call sets it back to 24.
	 */
	int moveRemaining;
	private Image currentImage;
	String imageName;
	private int columns;
	private int rows;
	boolean animateWhileMoving = true;
	boolean animateWhenIdle;
	boolean hasNoImage;
	/**
	 * While true, the face* methods leave direction and frame alone, so script commands 7 and 8
	 * can move without turning.
	 */
	boolean scripted;
	byte spawnIndex;
	int waitTicks = 0;
	int scriptIndex = 0;
	Vector script;
	boolean loopScript;
	boolean passThrough;
	/**
	 * Set by script command 8; the step that lands on its tile clears it together with scripted.
	 */
	boolean backingAway = false;
	static Image blankImage;
	boolean hidden;
	// Set on the hero for the frame in which fire was pressed, so that events can be acted on.
	boolean inputReady;
   	
	/**
	 * blankImage must already be set, because Sprite is built on it before loadImage swaps in the
	 * real sheet. The character then registers itself with the map and takes spawnIndex from
	 * map.mode.
	 */
	MapCharacter(final TileMap map) {
		super(blankImage, 3, 4);
		this.columns = 3;
		this.rows = 4;
		this.map = map;
		this.loadImage("", this.columns, this.rows);
		this.spawnIndex = map.mode;
		map.addObject(this);
	}
	
	MapCharacter(final TileMap map, final String name) {
		super(blankImage, 3, 4);
		this.columns = 3;
		this.rows = 4;
		this.map = map;
		this.loadImage(name, this.columns, this.rows);
		this.spawnIndex = map.mode;
		map.addObject(this);
	}

	/**
	 * An empty name gives an imageless character whose tile is cleared, and any other name loads
	 * from /images/ and reserves the tile. Frame size is the image size divided by cols and
	 * rowCount, so a 72x128 sheet at 3x4 gives 24x32 frames. The position is then recomputed
	 * because it depends on the frame size.
	 */
	public final void loadImage(final String name, final int cols, final int rowCount) {
		if (name.equals("")) {
			this.currentImage = blankImage;
			this.hasNoImage = true;
			if (GameEngine.instance.tileMap != null) {
				// This clears through GameEngine.instance.tileMap, while markBlocked writes
				// through this.map.
				GameEngine.instance.tileMap.blockFlags[this.tileY][this.tileX] = 0;
			}
		} else {
			this.hasNoImage = false;
			this.currentImage = GameEngine.instance.loadImage("/images/" + name);
			if (GameEngine.instance.tileMap != null) {
				this.markBlocked(this.tileX, this.tileY);
			}
		}

		this.imageName = name;
		this.setImage(this.currentImage, this.currentImage.getWidth() / cols, this.currentImage.getHeight() / rowCount);
		this.setTilePosition(this.tileX, this.tileY);
		this.defineReferencePixel(this.getWidth() / 2, this.getHeight() / 2);
	}

	public final void setTilePosition(final byte x, final byte y) {
		this.tileX = x;
		this.tileY = y;
		this.movingUp = false;
    		this.movingDown = false;
    		this.movingLeft = false;
    		this.movingRight = false;
    		this.moveRemaining = 0;
    		// Centres the frame horizontally on the tile and aligns its bottom edge with the
    		// tile's bottom, so a 24x32 frame at tile (2, 3) is placed at (48, 64).
    		this.setPosition(x * 24 - (this.getWidth() - 24) / 2, y * 24 - (this.getHeight() - 24));
	}

	/**
	 * Snaps to the nearest lower value of 0, 3, 6 or 9, so 7 becomes 6 and 20 becomes 9. A
	 * negative value leaves direction unchanged.
	 */
	public final void setDirection(final int value) {
		if (value >= 9) {
			this.direction = 9;
		} else if (value >= 6) {
			this.direction = 6;
		} else if (value >= 3) {
			this.direction = 3;
		} else if (value >= 0) {
			this.direction = 0;
		}

	}

	/**
	 * Only starts a move: it checks the map edge and, unless ignoreBlocking is true, that the
	 * target is free. It then reserves the target so no other character claims it during the
	 * 24-pixel walk, and stepUp does the pixel movement. targetY is updated even when the move is
	 * refused.
	 */
	public boolean moveUp(final boolean ignoreBlocking) {
		if (this.imageName != null) {
			this.targetY = (byte)(this.tileY - 1);
			if (this.targetY >= 0 && (ignoreBlocking || this.isFree(this.tileX, this.targetY))) {
				if (!ignoreBlocking) {
					this.markBlocked(this.tileX, this.targetY);
  				}

	    			this.speed = this.defaultSpeed;
	    			this.movingUp = true;
	    			this.moveRemaining = 24;
	    			return true;
	    		}
		}
  		return false;
	}

	/**
	 * Same as moveUp, bounded by map.height.
	 */
	public boolean moveDown(final boolean ignoreBlocking) {
		if (this.imageName != null) {
			this.targetY = (byte)(this.tileY + 1);
			if (this.targetY < this.map.height && (ignoreBlocking || this.isFree(this.tileX, this.targetY))) {
				if (!ignoreBlocking) {
					this.markBlocked(this.tileX, this.targetY);
  				}

				this.speed = this.defaultSpeed;
	    			this.movingDown = true;
	    			this.moveRemaining = 24;
	    			return true;
	    		}
		}
  		return false;
	}

	public boolean moveLeft(final boolean ignoreBlocking) {
		if (this.imageName != null) {
			this.targetX = (byte)(this.tileX - 1);
			if (this.targetX >= 0 && (ignoreBlocking || this.isFree(this.targetX, this.tileY))) {
				if (!ignoreBlocking) {
					this.markBlocked(this.targetX, this.tileY);
  				}

	    			this.speed = this.defaultSpeed;
	    			this.movingLeft = true;
	    			this.moveRemaining = 24;
	    			return true;
	    		}
		}
  		return false;
	}

	public boolean moveRight(final boolean ignoreBlocking) {
		if (this.imageName != null) {
			this.targetX = (byte)(this.tileX + 1);
	    		if (this.targetX < this.map.width && (ignoreBlocking || this.isFree(this.targetX, this.tileY))) {
				if (!ignoreBlocking)	{
					this.markBlocked(this.targetX, this.tileY);
  				}

	    			this.speed = this.defaultSpeed;
	    			this.movingRight = true;
	    			this.moveRemaining = 24;
	    			return true;
	    		}
		}
		return false;
	}

	/**
	 * Imageless characters never reserve tiles.
	 */
	public final void markBlocked(final int x, final int y) {
		if (!this.hasNoImage) {
			this.map.blockFlags[y][x] = 1;
		}
	}

	/**
	 * The face* methods run on every step tick, so setFrame is only called on a real turn;
	 * otherwise the walk frame would be reset every tick.
	 */
	public final void faceDown() {
		if (!this.scripted && this.direction != 3) {
			this.direction = 3;
	    		this.setFrame(3);
		}
	}

	public final void faceUp() {
		if (!this.scripted && this.direction != 0) {
			this.direction = 0;
	    		this.setFrame(0);
		}
	}

	public final void faceLeft() {
		if (!this.scripted && this.direction != 6) {
			this.direction = 6;
	    		this.setFrame(6);
		}
	}

	public final void faceRight() {
		if (!this.scripted && this.direction != 9) {
			this.direction = 9;
	    		this.setFrame(9);
		}
	}

	/**
	 * An active move always takes priority. Otherwise idleTicks counts up, and the AI acts only
	 * once it exceeds idleThreshold, after which idleTicks goes back to 0. With the default
	 * threshold of 4, the AI acts on every sixth idle call.
	 */
	public final void update() {
		if (this.movingUp) {
			this.stepUp();
		} else if (this.movingDown) {
			this.stepDown();
		} else if (this.movingLeft) {
			this.stepLeft();
		} else if (this.movingRight) {
			this.stepRight();
		} else if (this.idleTicks > this.idleThreshold) {
			switch(this.aiMode) {
			case 1:
				this.turnRandomly();
				break;
			case 2:
				this.chaseHero();
				break;
			case 3:
				if (this.waitTicks > 0) {
					--this.waitTicks;
					break;
				}
				// Each command runs once, and scriptIndex advances whether or not a step could
				// start. A started step is finished on later ticks through the moving flags. At
				// the end of the script, loopScript restarts it at 0; otherwise the character
				// stays idle.
				if (this.scriptIndex < this.script.size()) {
					final Command command = (Command)this.script.elementAt(this.scriptIndex);
					switch(command.opcode) {
					// passThrough goes through blocked tiles by the step's own
					// moveUp(passThrough) and the like, which also sets the target tile.
					case 0:
						this.stepUp();
						break;
					case 1:
						this.stepDown();
						break;
					case 2:
						this.stepLeft();
						break;
					case 3:
						this.stepRight();
						break;
					case 4:
						this.turnRandomly();
						break;
					case 5:
						this.chaseHero();
						break;
					case 6:
						// step away from the hero
						if (GameEngine.instance.hero.tileY < this.tileY && this.moveDown(this.passThrough)) {
							this.stepDown();
						} else if (GameEngine.instance.hero.tileY >= this.tileY && this.moveUp(this.passThrough)) {
							this.stepUp();
						} else if (GameEngine.instance.hero.tileX < this.tileX && this.moveRight(this.passThrough)) {
							this.stepRight();
						} else if (GameEngine.instance.hero.tileX >= this.tileX && this.moveLeft(this.passThrough)) {
							this.stepLeft();
						}
						break;
					case 7:
						// Repeats the last step's direction: stepDown leaves direction 0 and
						// stepUp leaves 3, so 0 maps back to stepDown. scripted is set only around
						// the call, so the facing is not changed.
						this.scripted = true;
						switch(this.direction) {
						case 0:
							this.stepDown();
							break;
						case 3:
							this.stepUp();
							break;
						case 6:
							this.stepLeft();
							break;
						case 9:
							this.stepRight();
						}

						this.scripted = false;
						break;
					case 8:
						// Steps opposite to the last step while keeping the facing. scripted stays
						// true until that step lands, where backingAway clears it.
						this.backingAway = true;
						this.scripted = true;
						switch(this.direction) {
						case 0:
							this.stepUp();
							break;
						case 3:
							this.stepDown();
							break;
						case 6:
							this.stepRight();
							break;
						case 9:
							this.stepLeft();
						}
						break;
					case 9:
						// moveTo blocks the updating thread for the whole hop.
						this.moveTo(command.arg1, command.arg2, false);
						break;
					case 10:
						// The wait is used up one AI slot at a time, so a value of 3 skips the
						// next three slots, not three ticks.
						this.waitTicks = command.arg1;
						break;
					case 11:
						this.faceDown();
						break;
					case 12:
						this.faceUp();
						break;
					case 13:
						this.faceLeft();
						break;
					case 14:
						this.faceRight();
						break;
					case 15:
						this.defaultSpeed = command.arg1;
						break;
					case 16:
						this.idleThreshold = command.arg1;
					}

					++this.scriptIndex;
				} else if (this.loopScript) {
					this.scriptIndex = 0;
				}
				break;
		    }

    			this.idleTicks = 0;
    			if (this.animateWhenIdle) {
				this.nextAnimFrame();
			}
		} else {
			++this.idleTicks;
		}
	}

	/**
	 * Remainders 0 to 3 start a step in one of the four directions, and 4 to 9 leave the character
	 * standing, so it moves on roughly four calls in ten.
	 */
	void turnRandomly() {
		switch(Math.abs(random.nextInt() % 10)) {
		case 0:
			this.stepUp();
	    		break;
		case 1:
			this.stepDown();
	    		break;
		case 2:
			this.stepLeft();
			break;
		case 3:
			this.stepRight();
		}
	}

	/**
	 * Closes the vertical gap first, then the horizontal one. An axis already aligned is skipped,
	 * and a blocked move falls through to the next choice.
	 */
	private void chaseHero() {
		if (GameEngine.instance.hero.tileY < this.tileY && this.moveUp(this.passThrough)) {
			this.stepUp();
		} else if (GameEngine.instance.hero.tileY > this.tileY && this.moveDown(this.passThrough)) {
			this.stepDown();
		} else if (GameEngine.instance.hero.tileX < this.tileX && this.moveLeft(this.passThrough)) {
			this.stepLeft();
		} else if (GameEngine.instance.hero.tileX > this.tileX && this.moveRight(this.passThrough)) {
			this.stepRight();
		}

	}

	/**
	 * frameIndex is shared by all four tables, so after a turn the cycle continues from the same
	 * position in the new table. Each table's four entries form a there-and-back walk cycle.
	 */
	public final void nextAnimFrame() {
		switch(this.direction) {
		case 0:
			this.setFrame(upFrames[this.frameIndex]);
			if (this.frameIndex < upFrames.length - 1) {
	    				++this.frameIndex;
	    			} else {
				this.frameIndex = 0;
			}
			break;
		case 3:
			this.setFrame(downFrames[this.frameIndex]);
			if (this.frameIndex < downFrames.length - 1) {
	    				++this.frameIndex;
	    			} else {
				this.frameIndex = 0;
			}
			break;
		case 6:
			this.setFrame(leftFrames[this.frameIndex]);
			if (this.frameIndex < leftFrames.length - 1) {
	    				++this.frameIndex;
	    			} else {
				this.frameIndex = 0;
			}
			break;
		case 9:
			this.setFrame(rightFrames[this.frameIndex]);
			if (this.frameIndex < rightFrames.length - 1) {
	    				++this.frameIndex;
	    			} else {
	    				this.frameIndex = 0;
	    			}
		}

	}

	/**
	 * Continues a running move or tries to start one. The frame advances when moveRemaining is a
	 * multiple of 8 before the subtraction: at speed 1 or 2 that happens at 24, 16 and 8, three
	 * times per tile, and at speed 3 only at 24.
	 */
	public boolean stepUp() {
		this.faceDown();
		if (this.movingUp || this.moveUp(this.passThrough)) {
	    		this.move(0, -this.speed);
			if (this.moveRemaining % 8 == 0 && this.animateWhileMoving) {
				this.nextAnimFrame();
			}

	    		this.moveRemaining -= this.speed;
			if (this.moveRemaining <= 0) {
				// The old tile is freed before tileY changes, because it is indexed by the current
				// position.
				this.map.blockFlags[this.tileY][this.tileX] = 0;
				this.tileY = this.targetY;
				if (this.backingAway) {
					this.backingAway = false;
					this.scripted = false;
				}

				this.movingUp = false;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mirror of stepUp, moving toward larger y and taking targetY from moveDown.
	 */
	public boolean stepDown() {
		this.faceUp();
		if (this.movingDown || this.moveDown(this.passThrough)) {
			this.move(0, this.speed);
			if (this.moveRemaining % 8 == 0 && this.animateWhileMoving) {
				this.nextAnimFrame();
			}

	    		this.moveRemaining -= this.speed;
			if (this.moveRemaining <= 0) {
				this.map.blockFlags[this.tileY][this.tileX] = 0;
				this.tileY = this.targetY;
				if (this.backingAway) {
					this.backingAway = false;
					this.scripted = false;
				}

	    			this.movingDown = false;
			}

			return true;
		} else {
			return false;
		}
	}

	public boolean stepLeft() {
		this.faceLeft();
		if (this.movingLeft || this.moveLeft(this.passThrough)) {
			this.move(-this.speed, 0);
			if (this.moveRemaining % 8 == 0 && this.animateWhileMoving) {
				this.nextAnimFrame();
			}

	    		this.moveRemaining -= this.speed;
			if (this.moveRemaining <= 0) {
				this.map.blockFlags[this.tileY][this.tileX] = 0;
				this.tileX = this.targetX;
				if (this.backingAway) {
					this.backingAway = false;
					this.scripted = false;
				}

	    			this.movingLeft = false;
			}

			return true;
		} else {
			return false;
		}
	}

	public boolean stepRight() {
		this.faceRight();
		if (this.movingRight || this.moveRight(this.passThrough)) {
			this.move(this.speed, 0);
			if (this.moveRemaining % 8 == 0 && this.animateWhileMoving) {
				this.nextAnimFrame();
			}

	    		this.moveRemaining -= this.speed;
			if (this.moveRemaining <= 0) {
				this.map.blockFlags[this.tileY][this.tileX] = 0;
				this.tileX = this.targetX;
				if (this.backingAway) {
					this.backingAway = false;
					this.scripted = false;
				}

				this.movingRight = false;
			}

			return true;
		} else {
			return false;
		}
	}

	// Hops by (dx, dy) tiles along a quadratic Bezier curve, redrawing each of the 10 steps.
	public final void moveTo(final int dx, final int dy, final boolean followCamera) {
		final byte destX = (byte)(this.tileX + dx);
		final byte destY = (byte)(this.tileY + dy);
		// The destination must lie inside the map and be free in blockFlags; unlike isFree, this
		// check does not look at tileFlags.
		if (destX >= 0 && destX < this.map.width && destY >= 0 && destY < this.map.height && this.map.blockFlags[destY][destX] == 0) {
			final int startX = this.getX();
			final int startY = this.getY();
			final int endX = destX * 24;
			final int endY = destY * 24 - this.getHeight() / 2;
			// Because the control point is start plus end, the x formula reduces to a straight
			// line. For y, the -endY/4 term lifts the path by t(1-t)·endY/4, peaking at endY/16
			// mid-hop, which is 6 pixels for endY 96.
			final int controlX = startX + endX;
			final int controlY = startY + endY - endY / 4;
			// Ten repaints with a 50 ms sleep each make the hop take about half a second.
			while(this.hopStep < 10.0D) {
				this.hopStep += 1.0D;
				final double t = this.hopStep / 10.0D;
				this.pixelX = (int)((1.0D - t) * (1.0D - t) * startX + t * t * endX + t * (1.0D - t) * controlX);
				this.pixelY = (int)((1.0D - t) * (1.0D - t) * startY + t * t * endY + t * (1.0D - t) * controlY);
				this.setPosition(this.pixelX, this.pixelY);
				if (followCamera) {
					GameEngine.instance.scrollCamera();
				}

				Display2.repaintCanvas(GameEngine.instance.canvas);

				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			}

			// With a zero offset the destination is the current tile, and marking then clearing
			// would leave it unreserved.
			if (dy != 0 || dx != 0) {
				this.markBlocked(destX, destY);
				this.map.blockFlags[this.tileY][this.tileX] = 0;
				this.tileX = destX;
				this.tileY = destY;
			}

			this.hopStep = 0.0D;
		}
	}

	public final void setDefaultSpeed(final byte value) {
		this.defaultSpeed = value;
	}

	public final void setIdleThreshold(final byte value) {
		this.idleThreshold = value;
	}

	/**
	 * There is no bounds check, so callers test the map edges first. Both the dynamic reservations
	 * and the static tile flags must be zero.
	 */
	public final boolean isFree(final int x, final int y) {
		return this.map.blockFlags[y][x] == 0 && this.map.tileFlags[y][x] == 0;
	}

	/**
	 * Chooses the middle frame of each direction's group (1, 4, 7 or 10) as the standing pose.
	 */
	public final void setStandFrame() {
		switch(this.direction) {
		case 0:
			this.setFrame(1);
	    		break;
		case 3:
			this.setFrame(4);
	    		break;
		case 6:
			this.setFrame(7);
	    		break;
		case 9:
	    		this.setFrame(10);
		}

	}
}
