/*
 * Runs one of three timed mini-games over the map, chosen by reader.stageType: a buoy bouncing
 * over a ring (0), a run of footsteps ending on a trap (1), and a gift sliding along a bar toward
 * a star (2). The constructor loads only the chosen game's sprites, and the matching update method
 * is then called once per frame. Each update method is a state machine on state, starting at -1,
 * that paints its sprites and moves on when an animation, count or slide completes. All three
 * share the same ending: slideToLane bounces the success or fail banner into place, pickReward
 * draws and grants an item, drawReward types out its name, and finished is raised last. enterPhase
 * swaps hero images, effect animations and music, and does its work only when the phase number
 * changes. The byte counter is a shared frame divider that the update methods, slideToLane and
 * drawReward all increment, so its value carries over from one state to the next.
 */
package unnamed;

import current.Item;
import current.RPGMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MiniGame {
    /**
     * Target for the mini-game's own sprites; the blocking effect loops and the reward text draw
     * through GameEngine.instance.graphics instead.
     */
    private Graphics graphics;  //畫筆
    /**
     * Captured at construction; every enterPhase branch without an image of its own loads it back
     * onto the hero.
     */
    private String savedHeroImage; // 小遊戲開始前人物的圖像
    /**
     * Captured at construction so phase 6 can replay it after a stage or result sound replaced it;
     * null or empty means nothing is replayed.
     */
    private String soundName; // 進入小遊戲前的背景音樂


    /**
     * Subtracted from tickInterval when frame timers advance, but only while it is smaller;
     * otherwise the full interval is credited.
     */
    int tickOffset;
    /**
     * Units credited to frameTimer per call, before the fixed extra 15.
     */
    int tickInterval = 30;
    private String imagePath = "/images/"; //圖片位置
    /**
     * -1 makes the first update call enter phase 0 without painting anything; each game numbers
     * its later states in its own switch.
     */
    byte state = -1; // 小遊戲執行的狀態 見下方註解

    //以下參數為人物身上播放的動畫
    private AnimationData animation;  //動畫
    private Image animImage; // 動畫圖片
    /**
     * Built by enterPhase from an effect spec, one frame per frameCount slice of the image width,
     * and replaced at each phase that names an effect.
     */
    private Sprite animSprite; // 動畫圖片 (開場，分場，結束動畫)
    /**
     * Its position also fixes where successSprite and failSprite start, since both are placed on
     * it.
     */
    private Sprite startSprite;// 開場圖片
    private Sprite successSprite; // 成功圖片
    private Sprite failSprite;// 失敗圖片

    long timestamp;
    DataReader reader;
    /**
     * Raised in the last state of each game, after phase 6 has restored the music and the hero.
     */
    boolean finished;
    /**
     * Index into animation.frameDurations for the middle effect's frame timing.
     */
    private int frameIndex; //目前播的動畫的第幾幀 (畫動畫用的
    /**
     * Accumulates tick credit; the house game also uses it to time the countdown.
     */
    private int frameTimer; //動畫每格停留畫面 (畫動畫用的

    //更新間隔的計數器
    byte counter;

    /**
     * -1 so the first enterPhase(0) is not skipped by the equality guard.
     */
    private int currentPhase = -1;  //目前的階段
    /**
     * Characters of rewardText currently shown; drawReward grows it by one every second call.
     */
    private int charIndex = 0;
    /**
     * Stays empty when no reward is drawn, so drawReward marks textDone on its first step.
     */
    private String rewardText = ""; // 獎品的名字

    private Random random = new Random();
    /**
     * Per-step durations for the footstep game, indexed by stepProgress[1].
     */
    private byte[] stepCounts;
    /**
     * Target y stops for slideToLane, visited in order.
     */
    private int[] lanePositions = new int[4]; // 標題圖片滑動的位置
    private int laneStep;
    /**
     * Next stop in lanePositions; shared by the start and result slides and reset to 0 when a
     * slide completes.
     */
    private int laneIndex;
    /**
     * Item ids from reader.rewardPairs, parallel to rewardWeights.
     */
    private int[] rewardIds;
    /**
     * Percent chance of each item, summed into ranges by pickReward.
     */
    private int[] rewardWeights;
    private Image rewardImage; //獎品的圖片

    /**
     * Set by pickReward from the reward icon, or three layer heights without one.
     */
    private int textAreaHeight; // 出現獎品文字的文字區之高度
    /**
     * Tells pickReward whether the current draw landed on an item or must be repeated.
     */
    private boolean rewardGiven; //是否拿到獎品

    //小遊戲共同使用的物件
    private Image tempImage; // 暫存圖片
    /**
     * Ten-frame ring; painted only from the fall on and held on its last frame.
     */
    Sprite circleSprite; // 圈圈圖片
    /**
     * Six-frame bounce sheet, replaced by a five-frame sinking sheet during the fall.
     */
    Sprite buoySprite; // 球球圖片
    /**
     * Five three-frame sheets, shown one after another at the same spot.
     */
    private Sprite[] stepSprites = new Sprite[5]; // 腳步
    /**
     * Five-frame sheet played after the last footstep.
     */
    private Sprite trapSprite; // 腳步踩到陷阱
    private Sprite barSprite; //棒棒
    /**
     * Star on the bar that the gift heads toward; its x also sets where the gift changes speed.
     */
    Sprite pointSprite; //星星
    /**
     * Two-frame sheet moved right along the bar; hidden once it runs past the bar's end.
     */
    Sprite giftSprite; //禮物
    private Sprite houseSprite; // 家家酒的房子
    private Sprite arrowSprite; //箭頭之圖片
    private Sprite bgSprite; // 家家酒的背景圖片
    /**
     * Painted after the gift and the star, so they pass behind it.
     */
    private Sprite houseForwardSprite; //家家酒動的圖片(視差的感覺)
    /**
     * Two frames, started on frame 1 and counted down to 0.
     */
    private Sprite countDownSprite; // 家家酒倒數的圖片


    /**
     * Each step's count is compared against stepCounts; the step index runs 0 to 4.
     */
    byte[] stepProgress = new byte[3]; //[0]目前腳步的計數，[1]目前的腳步
    /**
     * Decremented once per bounce step in state 1; the fall starts when it has run out.
     */
    private int bounces; //球球跳動的次數
    /**
     * Read by every result state to pick the banner, sound and ending; this class only ever clears
     * it.
     */
    boolean success; //小遊戲是否成功


    //家家酒禮物的移動參數
    private int moveSpeed; // 禮物移動的速度
    /**
     * Replaces moveSpeed once the gift is within nearRange of the star.
     */
    private int nearSpeed; // 禮物移動的單位格
    /**
     * Distance in px before the star's x at which the gift switches to nearSpeed.
     */
    private int nearRange; // 禮物加速的範圍

    /**
     * Raised by drawReward once the whole reward text is visible.
     */
    boolean textDone;

    /**
     * Captures what must be restored later, places the start and result banners over the hero,
     * builds the slide stops and loads the selected game's sprites.
     */
    public MiniGame(DataReader reader, Graphics graphics) {
		this.graphics = graphics;
		this.reader = reader;

		//換地圖情況紀錄
		soundName = TileMap.currentMusicPath;
		savedHeroImage = GameEngine.instance.hero.imageName;

		//開場動畫
        try
        {
        	startSprite = new Sprite(Image.createImage(imagePath + "game1_start.png"));
        	// Centres the banner horizontally over the hero with its top at the hero's top, in
        	// screen coordinates (map position plus the engine offset).
        	startSprite.setPosition(GameEngine.instance.hero.getX() + GameEngine.instance.offsetX + (GameEngine.instance.hero.getWidth() - startSprite.getWidth()) / 2, GameEngine.instance.hero.getY() + GameEngine.instance.offsetY);
        	successSprite = new Sprite(Image.createImage(imagePath + "game1_sucess.png"));
        	successSprite.setPosition(startSprite.getX(), startSprite.getY());
        	failSprite = new Sprite(Image.createImage(imagePath + "game1_fail.png"));
        	failSprite.setPosition(startSprite.getX(), startSprite.getY());
        }catch(Exception e){
        	e.printStackTrace();
        }
        // Stops relative to the hero's top: -30, then -20, -25, -23, so the banner rises, drops
        // back and settles with two smaller bounces.
        lanePositions[0] = GameEngine.instance.hero.getY() + GameEngine.instance.offsetY - 30;

        lanePositions[1] = lanePositions[0] + 10;
        lanePositions[2] = lanePositions[1] - 5;
        lanePositions[3] = lanePositions[2] + 2;

        //初始化遊戲類型
        if(reader.stageType == 0){
        	// Only the selected game's sprites are created; another game's update method would
        	// meet null sprites.
        	try
            {
        		//基站
            	tempImage = Image.createImage(imagePath + "game1_circle.png");
            	// Placed 34 px right of and 25 px below the hero's top-left on screen.
            	circleSprite = new Sprite(tempImage, tempImage.getWidth() / 10, tempImage.getHeight());
            	circleSprite.setPosition(GameEngine.instance.hero.getX() + GameEngine.instance.offsetX + 34, GameEngine.instance.hero.getY() + GameEngine.instance.offsetY + 25);
            	//球球
            	tempImage = Image.createImage(imagePath + "game1_buoy_move.png");
            	buoySprite = new Sprite(tempImage, tempImage.getWidth() / 6, tempImage.getHeight());
            	// Centres the buoy frame inside the ring frame.
            	buoySprite.setPosition(circleSprite.getX() + (circleSprite.getWidth() - buoySprite.getWidth()) / 2, circleSprite.getY() + (circleSprite.getHeight() - buoySprite.getHeight()) / 2);
            	// Number of bounce steps before the fall; a draw of 37 gives 37 % 10 + 10 = 17.
            	bounces = Math.abs(random.nextInt()) % 10 + 10;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }else
        if(reader.stageType == 1){
        	loadStepSprites();
        }
        else
        if(reader.stageType == 2){
        	try
            {
        		//背景
            	bgSprite = new Sprite(Image.createImage(imagePath + "game3_bg.png"));
            	// Centred horizontally on screen, one pixel below the hero's top.
            	bgSprite.setPosition((Display2.screenWidth - bgSprite.getWidth()) / 2, GameEngine.instance.hero.getY() + GameEngine.instance.offsetY + 1);
            	//家家酒
        		tempImage = Image.createImage(imagePath + "game3_house.png");
        		houseSprite = new Sprite(tempImage, tempImage.getWidth() / 3, tempImage.getHeight());
        		houseSprite.setPosition(bgSprite.getX() + 2, bgSprite.getY() + 1);
        		//槽
        		barSprite = new Sprite(Image.createImage(imagePath + "game3_bar.png"));
        		barSprite.setPosition(houseSprite.getX() + 18, houseSprite.getY() + 28);
        		//家家酒(有視差的背圖)
        		tempImage = Image.createImage(imagePath + "game3_house_forward.png");
        		houseForwardSprite = new Sprite(tempImage, tempImage.getWidth() / 3, tempImage.getHeight());
        		houseForwardSprite.setPosition(houseSprite.getX() + 17, houseSprite.getY() + 17);
        		//禮物
        		tempImage = Image.createImage(imagePath + "game3_gift.png");
        		giftSprite = new Sprite(tempImage, tempImage.getWidth() / 2, tempImage.getHeight());
        		// Gift starts at the bar's left end, resting on it with 3 px of overlap.
        		giftSprite.setPosition(barSprite.getX(), barSprite.getY() - giftSprite.getHeight() + 3);
        		//星星
        		pointSprite = new Sprite(Image.createImage(imagePath + "game3_point.png"));
        		// Star lies from the bar's centre up to a third of its width further right; a 90
        		// px bar puts it 45 to 74 px past the bar's left edge.
        		pointSprite.setPosition(barSprite.getX() + barSprite.getWidth() / 2 + Math.abs(random.nextInt() % (barSprite.getWidth() / 3)), barSprite.getY() - pointSprite.getHeight());
        		//箭頭
        		arrowSprite = new Sprite(Image.createImage(imagePath + "game3_arrow.png"));
        		//倒數
        		tempImage = Image.createImage(imagePath + "game3_countDown.png");
        		countDownSprite = new Sprite(tempImage, tempImage.getWidth() / 2, tempImage.getHeight());
        		// Centred on the bar.
        		countDownSprite.setPosition(barSprite.getX() + (barSprite.getWidth() - countDownSprite.getWidth()) / 2, barSprite.getY() + (barSprite.getHeight() - countDownSprite.getHeight()) / 2);
        		// Frame 1 shows first; updateHouseGame steps it to 0 and then releases the gift.
        		countDownSprite.setFrame(1);
        		//禮物速度
        		moveSpeed = Math.abs(random.nextInt()) % 2 + 2;
        		nearSpeed = Math.abs(random.nextInt()) % 5 + 1;
        		// A draw of 40 gives 40 % 15 + 20 = 30 px.
        		nearRange = Math.abs(random.nextInt()) % 15 + 20;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Drops the loading reference before requesting a garbage collection.
        tempImage = null;
        System.gc();
    }

  //畫球球
    final void updateBuoyGame(){
    	// Buoy game: -1 enters phase 0, 0 slides the start banner, 1 bounces, 2 falls, 4 shows the
    	// result, 5 shows the reward text, 6 restores and finishes; state 3 does nothing.
    	switch(state){
        // Returns without painting, so phase 0's blocking start effect plays before the first game
        // frame.
        case -1:
        	enterPhase(0);
			state = 0;
			return;
    	case 0:
    		if(!reader.startImage.equals("0") && !reader.startFromStage)
    		{
    			// Holds the start effect on its last frame while the banner slides; phase 0's
    			// playback left it wrapped to frame 0.
    			animSprite.setFrame(animSprite.getFrameSequenceLength() - 1);
			    animSprite.paint(graphics);
    		}

			// The banner moves every second call; once it reaches the last stop, the bounces
			// begin.
			if(slideToLane(startSprite)){
				state = 1;
			}
		    startSprite.paint(graphics);
    		break;
    	case 1: //中場，球球跳動
    		// Does its work once; later calls hit the phase guard.
    		enterPhase(1);

    		if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			animSprite.paint(graphics);
	            // Each call credits tickInterval less tickOffset (or the full interval when
	            // tickOffset is not smaller), plus 15; with 30 and 10 that is 35, so a 100-unit
	            // frame advances on the third call.
	            if(this.tickInterval > this.tickOffset)
					this.frameTimer += this.tickInterval - this.tickOffset;
				else
					this.frameTimer += this.tickInterval;

	            this.frameTimer +=15;

				////動畫幀數轉換
				if(this.frameTimer > animation.frameDurations[this.frameIndex])
				{
					this.animSprite.nextFrame();
					this.frameIndex = this.animSprite.getFrame();
					this.frameTimer = 0;
				}
    		}

    		buoySprite.paint(graphics);

    		// Acts every fourth call: counter values 0 to 2 fail the test, 3 passes and is reset.
    		if(counter++ > 2)
    		{
    			// Post-decrement tests the old count, so 17 bounces give 17 frame steps and the
    			// 18th step starts the fall.
    			if(bounces-- != 0){ //跳的次數，在初始化會小遊戲時進行設定
    				//跳動
    				buoySprite.nextFrame(); //這裏動畫是跳動，下一個階段開始準備墜落
    			}else{
    				state = 2;
    			}
    			counter = 0;
    		}
    		break;
    	case 2: //墜落動畫
    		if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			this.animSprite.paint(graphics);
    			if(this.tickInterval > this.tickOffset)
    				this.frameTimer += this.tickInterval - this.tickOffset;
    			else
    				this.frameTimer += this.tickInterval;

	            this.frameTimer +=15;

    			if(this.frameTimer > animation.frameDurations[this.frameIndex])
				{
					this.animSprite.nextFrame();
					this.frameIndex = this.animSprite.getFrame();
					this.frameTimer = 0;
				}
    		}

    		// The ring appears only from the fall on; during the bounces only the buoy is drawn.
    		circleSprite.paint(graphics);
    		buoySprite.paint(graphics);

    		if(counter++ > 2)
    		{ //墜落動畫處裏
    			// Tested before advancing, so the state changes only after the last buoy and ring
    			// frames have both been painted.
    			if(buoySprite.getFrame() == buoySprite.getFrameSequenceLength() - 1 && circleSprite.getFrame() == circleSprite.getFrameSequenceLength() - 1)
    			{
    				success = false;
    				state = 4;
    			}
    			buoySprite.nextFrame();

				// One frame before the ring's end, the bounce sheet is swapped for the five-frame
				// sinking sheet. The ring then reaches its last frame in the same step, so the
				// swap happens once, and sinking frames 0 to 4 play over the next steps until the
				// end test above matches.
				if(circleSprite.getFrame() == circleSprite.getFrameSequenceLength() - 2)
				{
					try
	                {
						tempImage = Image.createImage(imagePath + "game1_buoy_down.png");
						buoySprite = new Sprite(tempImage, tempImage.getWidth() / 5, tempImage.getHeight());
						buoySprite.setPosition(circleSprite.getX() + (circleSprite.getWidth() - buoySprite.getWidth()) / 2, circleSprite.getY() + (circleSprite.getHeight() - buoySprite.getHeight()) / 2);
						buoySprite.setFrame(0);
		            } catch (Exception e)
		            {
		                e.printStackTrace();
		            }
				}
				// Keeps the ring on its last frame instead of letting it wrap to 0.
				if(circleSprite.getFrame() == circleSprite.getFrameSequenceLength() - 1)
				{
					circleSprite.setFrame(circleSprite.getFrameSequenceLength() - 1);
				}
				else
					circleSprite.nextFrame();
				counter = 0;
    		}
			break;
    	case 3:
    		break;
    	// Result: plays the outcome sound once (phase 2 or 3) and slides the matching banner. When
    	// the slide completes it runs the ending phase, and success also draws the reward.
    	case 4: //判斷有沒有墜落成功
    		if(success)
    			enterPhase(2);
    		else
    			enterPhase(3);

    		if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			animSprite.paint(graphics);
    		}

    		if(success)
    			successSprite.paint(graphics);
    		else
    			failSprite.paint(graphics);
    		if(success){
				if(slideToLane(successSprite)){
					enterPhase(4);
					// Runs after phase 4's blocking ending effect has returned.
					pickReward();
					state = 5;
				}
    		}else{
    			if(slideToLane(failSprite)){
					enterPhase(5);
					state = 6;
				}
    		}
    		break;
    	// State is not changed here; drawReward raises textDone once the reward text is fully
    	// shown.
    	case 5:    //最後動畫經過
    		if(!reader.finalImage.equals("0") && !reader.finalFromStage){

    			animSprite.paint(graphics);
    		}

			drawReward();
			break;
		// Phase 6 restores the music and the hero before finished is raised.
		case 6:
			enterPhase(6); //釋放畫面
			finished = true;
			break;
    	}
    }
    //腳步
    final void updateStepGame(){
    	// Footstep game: -1 enters phase 0, 0 slides the start banner, 1 plays the steps, 2 plays
    	// the trap, 3 shows the result, 4 shows the reward text, 5 restores and finishes.
    	switch(state){
    	case -1:
    		enterPhase(0);
    		state = 0;
    		return;
    	case 0:
    		if(!reader.startImage.equals("0") && !reader.startFromStage)
    		{
    			animSprite.setFrame(animSprite.getFrameSequenceLength() - 1);
			    animSprite.paint(graphics);
    		}

    		if(slideToLane(startSprite)){
				state = 1;
			}
		    startSprite.paint(graphics);
			break;
		case 1: //依序播放腳步
			enterPhase(1);

			if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			animSprite.paint(graphics);
	            if(this.tickInterval > this.tickOffset)
					this.frameTimer += this.tickInterval - this.tickOffset;
				else
					this.frameTimer += this.tickInterval;

	            this.frameTimer +=15;

				////動畫幀數轉換
				if(this.frameTimer > animation.frameDurations[this.frameIndex])
				{
					this.animSprite.nextFrame();
					this.frameIndex = this.animSprite.getFrame();
					this.frameTimer = 0;
				}
    		}

			// Every third call the current step's count rises. Step i is left once its count
			// exceeds stepCounts[i], so the steps last 14, 11, 8, 5 and 8 counts: 46 in all, or
			// 138 calls.
			if(counter++ > 1)
    		{
    			counter = 0;
    			stepProgress[0]++;
    			if(stepCounts[stepProgress[1]] < stepProgress[0])
    			{
    				stepProgress[0] = 0;
    				stepProgress[1]++;
    				// After the fifth step the index is moved back to 4, so the paint below stays
    				// in range while the trap takes over.
    				if(stepProgress[1] == stepSprites.length) //腳步走完，判定結果
    				{
    					success = false;
    					stepProgress[1]--;
    					state = 2;
    				}
    			}
    		}

			if(stepProgress[1] < stepSprites.length)
			    stepSprites[stepProgress[1]].paint(graphics);

			// counter is 2 only on the call before the count above fires, so the step sheet
			// advances one frame every third call.
			if(counter > 1)
				stepSprites[stepProgress[1]].nextFrame();

			break;
		case 2: //踩到陷阱的動畫，然後到state 3
			if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			animSprite.paint(graphics);
    		}

			// The trap is placed where the first step was drawn.
			trapSprite.paint(graphics);

			if(counter++ > 2)
			{
				trapSprite.nextFrame();

				counter = 0;
				// Advances every fourth call; reaching its last frame switches to the result.
				if(trapSprite.getFrame() == trapSprite.getFrameSequenceLength() - 1)
				{
					state = 3;
				}
			}
			break;
		// Same result handling as the other games, with the reward and finish in states 4 and 5.
		case 3: //顯示成功或失敗
			if(success)
				enterPhase(2);
    		else
    			enterPhase(3);

			if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			animSprite.paint(graphics);
    		}

			if(success)
    			successSprite.paint(graphics);
    		else
    			failSprite.paint(graphics);

    		if(success){
				if(slideToLane(successSprite)){
					enterPhase(4);
					pickReward();
					state = 4;
				}
    		}else{
    			if(slideToLane(failSprite)){
					enterPhase(5);
					state = 5;
				}
    		}
			break;
		case 4:  //顯示獲得的獎品
			if(!reader.finalImage.equals("0") && !reader.finalFromStage){

    			animSprite.paint(graphics);
    		}
			drawReward();

			break;
		case 5: //enterPhase 6 釋放畫面
			enterPhase(6);
			finished = true;
			break;
    	}
    }

    //家家酒
    final void updateHouseGame(){
    	// House game: -1 enters phase 0, 0 slides the start banner, 1 counts down, 2 moves the
    	// gift, 3 raises the gift to the star, 4 shows the result, 5 shows the reward text, 6
    	// restores and finishes.
    	switch(state){
    	case -1:
    		enterPhase(0);
    		state = 0;
    		return;
    	case 0: //開場圖片滑動
    		if(!reader.startImage.equals("0") && !reader.startFromStage)
    		{
    			animSprite.setFrame(animSprite.getFrameSequenceLength() - 1);
			    animSprite.paint(graphics);
    		}

    		if(slideToLane(startSprite)){
				state = 1;
			}
		    startSprite.paint(graphics);
			break;
    	case 1: //倒數
    		// The start effect stays on its last frame through the countdown; phase 1 is not
    		// entered until the gift moves.
    		if(!reader.startImage.equals("0") && !reader.startFromStage)
    		{
    			animSprite.setFrame(animSprite.getFrameSequenceLength() - 1);
			    animSprite.paint(graphics);
    		}

			// Same credit as the effect frames: at 45 units a call, a countdown frame expires
			// after 23 calls (1035 > 1000).
			if(tickInterval > tickOffset)
				frameTimer += tickInterval - tickOffset;
			else
				frameTimer += tickInterval;

	        frameTimer +=15;

			if(frameTimer > 1000)
			{
				// From frame 1, the first expiry shows frame 0 and the second starts the gift,
				// leaving frameTimer at 0 for the middle effect.
				if(countDownSprite.getFrame() == 0)
				{
					state = 2;
				}else{
					countDownSprite.setFrame(countDownSprite.getFrame() - 1);
				}

				frameTimer = 0;
			}

			// houseForwardSprite covers the star, and the countdown is drawn on top of everything.
			bgSprite.paint(graphics);
		    houseSprite.paint(graphics);
		    barSprite.paint(graphics);
		    pointSprite.paint(graphics);
		    houseForwardSprite.paint(graphics);
		    countDownSprite.paint(graphics);
			break;
		case 2: //禮物移動 enterPhase 1
			enterPhase(1);

			if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			animSprite.paint(graphics);
	            if(this.tickInterval > this.tickOffset)
					this.frameTimer += this.tickInterval - this.tickOffset;
				else
					this.frameTimer += this.tickInterval;

	            this.frameTimer +=15;

				////動畫幀數轉換
				if(this.frameTimer > animation.frameDurations[this.frameIndex])
				{
					this.animSprite.nextFrame();
					this.frameIndex = this.animSprite.getFrame();
					this.frameTimer = 0;
				}
    		}
			// The gift moves right at moveSpeed until it passes the bar's right end. Inside
			// nearRange of the star the speed becomes nearSpeed, which may be faster or slower than
			// before (1 to 5 against 2 or 3).
			if(giftSprite.getX() < barSprite.getX() + barSprite.getWidth())
			{
				if(giftSprite.getX() > pointSprite.getX() - nearRange) //進入星星附近的範圍時，改變速度
				{
					moveSpeed = nearSpeed;
				}
				giftSprite.move(moveSpeed, 0);
			}
			else
			{
				// Hidden, so later states paint nothing for the gift.
				giftSprite.setVisible(false);

				success = false;

				state = 3;

			}

			bgSprite.paint(graphics);
		    houseSprite.paint(graphics);
		    barSprite.paint(graphics);
		    pointSprite.paint(graphics);

		    // One arrow per full arrow width the gift has covered, laid leftward from it: 25 px
		    // covered with 8 px arrows gives 3 arrows, at 8, 16 and 24 px behind the gift.
		    for(int i = 0; i < (giftSprite.getX() - barSprite.getX()) / arrowSprite.getWidth(); i++)
		    {
		    	arrowSprite.setPosition(giftSprite.getX() - arrowSprite.getWidth() * (i + 1), giftSprite.getY() + 2);
		    	arrowSprite.paint(graphics);
		    }

		    giftSprite.paint(graphics);
		    houseForwardSprite.paint(graphics);

		    // Every fourth call the house, gift and front house sheets advance together.
		    if(counter++ > 2)
		    {
		    	houseSprite.nextFrame();
		    	giftSprite.nextFrame();
		    	houseForwardSprite.nextFrame();

		    	counter = 0;
		    }
			break;
		case 3: //上下移動交叉
			if(success)
			{
				// Climbs half the remaining gap plus one pixel per call and stops within 3 px
				// below the star: from 10 px below it moves 4, then 2, then 1, ending 3 below.
				if(giftSprite.getY() > pointSprite.getY() + 3)
					giftSprite.move(0, (pointSprite.getY() - giftSprite.getY()) / 2 + 1);
				else
					state = 4;
			}
			else
			{
				// A failed gift goes straight to the result.
				state = 4;
			}

    		bgSprite.paint(graphics);
		    houseSprite.paint(graphics);
		    barSprite.paint(graphics);
		    pointSprite.paint(graphics);
		    giftSprite.paint(graphics);
		    houseForwardSprite.paint(graphics);
			break;
		// Same result handling as the buoy game, leading to the reward in 5 or the finish in 6.
		case 4:
    		if(success)
    			enterPhase(2);
    		else
    			enterPhase(3);

    		if(!reader.midImage.equals("0") && !reader.midFromStage)
    		{
    			animSprite.paint(graphics);
    		}

    		if(success)
    			successSprite.paint(graphics);
    		else
    			failSprite.paint(graphics);
    		if(success){
				if(slideToLane(successSprite)){
					enterPhase(4);
					pickReward();
					state = 5;
				}
    		}else{
    			if(slideToLane(failSprite)){
					enterPhase(5);
					state = 6;
				}
    		}
			break;
		case 5:    //最後動畫經過
			if(!reader.finalImage.equals("0") && !reader.finalFromStage)
			{
    			animSprite.paint(graphics);
			}

			drawReward();
			break;
		case 6:
			enterPhase(6);
			finished = true;
			break;
    	}

    }
    /**
     * Loads the five footstep sheets, centred over the hero and 80 px above its top, then the trap
     * sheet at the first step's spot and the step durations.
     */
    private void loadStepSprites(){
    	try{
            for (int i = 0; i < stepSprites.length; i++) {
                tempImage = Image.createImage("/images/game2_step" + (i + 1) + ".png");
                stepSprites[i] = new Sprite(tempImage, tempImage.getWidth() / 3, tempImage.getHeight());
                stepSprites[i].setPosition(GameEngine.instance.hero.getX() + GameEngine.instance.offsetX
                        + (GameEngine.instance.hero.getWidth() - stepSprites[i].getWidth()) / 2,
                        GameEngine.instance.hero.getY() + GameEngine.instance.offsetY - 80);
            }

            //the unlucky
            tempImage = Image.createImage("/images/game2_step6.png");
            trapSprite = new Sprite(tempImage, tempImage.getWidth() / 5, tempImage.getHeight());
            trapSprite.setPosition(stepSprites[0].getX(), stepSprites[0].getY());

            // Counts each step stays past before the next one shows; entries line up with
            // stepSprites.
            stepCounts = new byte[] { 13, 10, 7, 4, 7 };
        }catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * Phases: 0 start, 1 middle, 2 success sound, 3 fail sound, 4 success ending, 5 fail ending, 6
     * restore. In each image phase, an empty or "0" image puts the saved hero image back, a
     * from-stage flag loads the named image onto the hero, and otherwise the text is an effect id
     * whose sheet replaces the hero on screen.
     */
    private void enterPhase(int phase){
    	// Makes repeated calls with the same phase do nothing, so each phase's work runs once per
    	// change.
    	if(currentPhase != phase){
    		switch(phase){
    		case 0: //開場
    			if(reader.startImage.equals("") || reader.startImage.equals("0"))
    			{
    				GameEngine.instance.hero.loadImage(savedHeroImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode; //設定人物重生點
					GameEngine.instance.hero.setVisible(true);
					if(animSprite != null)
						animSprite.setVisible(false);
    			}else{

    			if(reader.startFromStage){
    				GameEngine.instance.hero.loadImage(reader.startImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
    			}else{
    					System.out.println("2");
						// Integer.parseInt throws on a non-numeric name, so without startFromStage
						// the start image must be an effect id.
						animation = GameData.getEffectSpec(Integer.parseInt(reader.startImage)); //取得動畫
						animImage = GameEngine.instance.loadImage(imagePath + animation.fileName); //取得動畫的圖片

						animSprite = new Sprite(animImage, animImage.getWidth() / animation.frameCount, animImage.getHeight());
						// Places the sheet in 24 px cells so cell (cellX, cellY) lands on the 24
						// px square centred at the hero's feet; a 24x32 hero at (100, 200) with no
						// offset and cell (1, 2) puts it at (76, 160).
						animSprite.setPosition(GameEngine.instance.hero.getX() + (GameEngine.instance.hero.getWidth() - 24) / 2 - animation.cellX * 24 + GameEngine.instance.offsetX,
								GameEngine.instance.hero.getY() + GameEngine.instance.hero.getHeight() - 24 - animation.cellY * 24 + GameEngine.instance.offsetY);
						animSprite.setVisible(true);
						GameEngine.instance.hero.setVisible(false);

						// Plays the whole effect before returning, redrawing the map each frame
						// and sleeping for that frame's duration. The hero stays hidden afterwards
						// while state 0 paints the effect's last frame.
						for (int i = 0; i < animation.frameCount; i++)
			            {
			                GameEngine.instance.renderFrame();
			                animSprite.paint(GameEngine.instance.graphics);
			                GameEngine.instance.canvas.flushGraphics();
			                animSprite.nextFrame();
			                Display2.sleep(animation.frameDurations[i]);
			            }
					}
    			}
				break;

    		case 1: //中場
    			// The map music is swapped only when the stage names a sound; phase 6 restores it
    			// when this or the result's sound (phase 2 or 3) faded it out.
    			if(!reader.sound.equals("")){
    				TileMap.fadeOutMusic(false,1);
	    			TileMap.playMusic("/sound/", reader.sound, -1);
	    		}

				if(reader.midImage.equals("") || reader.midImage.equals("0"))
				{
					GameEngine.instance.hero.loadImage(savedHeroImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
					if(animSprite != null)
						animSprite.setVisible(false);
    			}else{

    			if(reader.midFromStage){
    				GameEngine.instance.hero.loadImage(reader.midImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
    			}else{
		    		// Only built here; the update methods advance its frames one call at a time.
		    		animation = GameData.getEffectSpec(Integer.parseInt(reader.midImage));
					animImage = GameEngine.instance.loadImage(imagePath + animation.fileName);
					animSprite = new Sprite(animImage, animImage.getWidth() / animation.frameCount, animImage.getHeight());
					animSprite.setPosition(GameEngine.instance.hero.getX() + (GameEngine.instance.hero.getWidth() - 24) / 2 - animation.cellX * 24 + GameEngine.instance.offsetX,
							GameEngine.instance.hero.getY() + GameEngine.instance.hero.getHeight() - 24 - animation.cellY * 24 + GameEngine.instance.offsetY);
					animSprite.setVisible(true);
					GameEngine.instance.hero.setVisible(false);
    			}
	    			
    			}

    			break;

    		case 2: //成功
    			// A non-empty success sound fades the music and plays through playSound, not
    			// playMusic.
    			if(!reader.bgmA.equals("")){
    				TileMap.fadeOutMusic(false,1);
					TileMap.playSound(reader.bgmA, 1);
				}
				break;
    		case 3: //失敗
    			if(!reader.bgmB.equals("")){
    				TileMap.fadeOutMusic(false,1);
					TileMap.playSound(reader.bgmB, 1);
				}
				break;

    		case 4: //成功結束
    			if(reader.endImage.equals("") || reader.endImage.equals("0"))
    			{
    				GameEngine.instance.hero.loadImage(savedHeroImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
					if(animSprite != null)
						animSprite.setVisible(false);
    			}else{

    			if(reader.midFromStage){
    				GameEngine.instance.hero.loadImage(reader.endImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
    			}else{
					animation = GameData.getEffectSpec(Integer.parseInt(reader.endImage));
					animImage = GameEngine.instance.loadImage(imagePath + animation.fileName);
					animSprite = new Sprite(animImage, animImage.getWidth() / animation.frameCount, animImage.getHeight());
					animSprite.setPosition(GameEngine.instance.hero.getX() + (GameEngine.instance.hero.getWidth() - 24) / 2 - animation.cellX * 24 + GameEngine.instance.offsetX,
							GameEngine.instance.hero.getY() + GameEngine.instance.hero.getHeight() - 24 - animation.cellY * 24 + GameEngine.instance.offsetY);
					animSprite.setVisible(true);
					GameEngine.instance.hero.setVisible(false);

					GameEngine.instance.canvas.flushGraphics();
					for (int i = 0; i < animation.frameCount; i++)
			        {
			            GameEngine.instance.renderFrame();
			            animSprite.paint(GameEngine.instance.graphics);
			            GameEngine.instance.canvas.flushGraphics();
			            animSprite.nextFrame();
			            Display2.sleep(animation.frameDurations[i]);
			        }
					// Unlike phase 0, the hero is shown again once the ending effect has played.
					GameEngine.instance.hero.setVisible(true);
    			}

    			}
				break;

    		case 5: //失敗結束
    			if(reader.extraImage.equals("") || reader.extraImage.equals("0"))
    			{
    				GameEngine.instance.hero.loadImage(savedHeroImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
					if(animSprite != null)
						animSprite.setVisible(false);
    			}else{

    			if(reader.midFromStage){
    				GameEngine.instance.hero.loadImage(reader.extraImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
    			}else{
					animation = GameData.getEffectSpec(Integer.parseInt(reader.extraImage));
					animImage = GameEngine.instance.loadImage(imagePath + animation.fileName);
					animSprite = new Sprite(animImage, animImage.getWidth() / animation.frameCount, animImage.getHeight());
					animSprite.setPosition(GameEngine.instance.hero.getX() + (GameEngine.instance.hero.getWidth() - 24) / 2 - animation.cellX * 24 + GameEngine.instance.offsetX,
							GameEngine.instance.hero.getY() + GameEngine.instance.hero.getHeight() - 24 - animation.cellY * 24 + GameEngine.instance.offsetY);
					animSprite.setVisible(true);
					GameEngine.instance.hero.setVisible(false);

					GameEngine.instance.canvas.flushGraphics();
					for (int i = 0; i < animation.frameCount; i++)
			        {
			            GameEngine.instance.renderFrame();
			            animSprite.paint(GameEngine.instance.graphics);
			            GameEngine.instance.canvas.flushGraphics();
			            animSprite.nextFrame();
			            Display2.sleep(animation.frameDurations[i]);
			        }
					GameEngine.instance.hero.setVisible(true);
    			}

    			}
				break;

    		case 6: //結束，恢復原本的音樂與人物
    			// stopSound(0) ends a result sound before the captured map music restarts.
    			if(!reader.sound.equals("") || !(success ? reader.bgmA : reader.bgmB).equals("")){
    				TileMap.fadeOutMusic(false,1);
    				TileMap.stopSound(0);
    				if(soundName != null && !soundName.equals(""))
    					TileMap.playMusic("/sound/", soundName, -1);
	    		}

				// Same image rules as the start phase, for the final image and its flag.
				if(reader.finalImage.equals("") || reader.finalImage.equals("0"))
				{
					GameEngine.instance.hero.loadImage(savedHeroImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
					if(animSprite != null)
						animSprite.setVisible(false);
    			}else{

    			if(reader.finalFromStage){
    				GameEngine.instance.hero.loadImage(reader.finalImage, 3, 4);
					GameEngine.instance.hero.spawnIndex = GameEngine.instance.hero.map.mode;
					GameEngine.instance.hero.setVisible(true);
    			}else{
						animation = GameData.getEffectSpec(Integer.parseInt(reader.finalImage));
						animImage = GameEngine.instance.loadImage(imagePath + animation.fileName);
						animSprite = new Sprite(animImage, animImage.getWidth() / animation.frameCount, animImage.getHeight());
						animSprite.setPosition(GameEngine.instance.hero.getX() + (GameEngine.instance.hero.getWidth() - 24) / 2 - animation.cellX * 24 + GameEngine.instance.offsetX,
								GameEngine.instance.hero.getY() + GameEngine.instance.hero.getHeight() - 24 - animation.cellY * 24 + GameEngine.instance.offsetY);
						animSprite.setVisible(true);
						GameEngine.instance.hero.setVisible(false);

						for (int i = 0; i < animation.frameCount; i++)
			            {
			                GameEngine.instance.renderFrame();
			                animSprite.paint(GameEngine.instance.graphics);
			                GameEngine.instance.canvas.flushGraphics();
			                animSprite.nextFrame();
			                Display2.sleep(animation.frameDurations[i]);
			            }
						GameEngine.instance.hero.setVisible(true);
					}
    			}
				break;
    		}

    		// Recorded only after the work, so a blocking effect plays once even though the update
    		// methods call this every frame.
    		currentPhase = phase;
    	}
    }
    /**
     * Reveals the text one character every second call and draws it in a full-width panel centred
     * vertically on screen.
     */
    private void drawReward(){
    	//逐字顯示獎品文字
    	if(counter++ > 0)
    	{
    		if(charIndex < rewardText.length()){
    			charIndex++;
    		}else{
    			// Clamps charIndex to the text length; textDone stays set from then on.
    			charIndex = rewardText.length();
    			textDone = true;
    		}
    		counter = 0;
    	}

    	// The panel top is half the leftover screen height: a 120 px screen with a 48 px area puts
    	// it at 36.
    	RectPainter.drawPanel(0, (Display2.screenHeight - textAreaHeight) / 2, Display2.screenWidth, textAreaHeight, GameEngine.instance.screenLayer);

    	if(rewardImage == null){
    		GameEngine.instance.graphics.setColor(0,0,0);
        	// Without an icon, the text starts 5 px in and is centred vertically by the font's
        	// line height.
        	GameEngine.instance.graphics.drawSubstring(rewardText, 0, charIndex, 5, (Display2.screenHeight - textAreaHeight) / 2 + (textAreaHeight - Display2.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
    	}else{
    		// The icon sits 5 px inside the panel's top-left, and the text follows directly to its
    		// right.
    		graphics.drawImage(rewardImage, 5, (Display2.screenHeight - textAreaHeight) / 2 + 5, Graphics.TOP | Graphics.LEFT);

    		GameEngine.instance.graphics.setColor(0,0,0);
    		GameEngine.instance.graphics.drawSubstring(rewardText, 0, charIndex, 5 + rewardImage.getWidth(), (Display2.screenHeight - textAreaHeight) / 2 + (textAreaHeight - Display2.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
    	}
    }

    /**
     * rewardPairs is a flat list of item id and percent pairs. A draw of 1 to 100 is matched
     * against cumulative ranges: with weights 30 and 50, 1–30 picks the first item, 31–80 the
     * second, and 81–100 hits nothing and draws again. With no pairs the loop never runs.
     */
    private void pickReward(){
    	//reward
		rewardIds = new int[reader.rewardPairs.length / 2];
		// Pairs are split into parallel arrays; an unpaired trailing entry is dropped by the
		// halving.
		rewardWeights = new int[reader.rewardPairs.length / 2];
		for(int i = 0; i < rewardIds.length; i++)
		{
			rewardIds[i] = reader.rewardPairs[i << 1]; //rewardPairs:item Id+ item percentage
			rewardWeights[i] = reader.rewardPairs[(i << 1) + 1];
		}
		//依機率抽出獎品，沒抽中則重抽
		while(rewardIds.length != 0){
			rewardGiven = false;

			int currentPercentage = 0;
			// nextInt() % 100 lies in -99..99, so the draw is 1 to 100.
			int randomNumber = Math.abs(random.nextInt() % 100) + 1;
			for(int i = 0; i < rewardIds.length; i++)
			{
				int rangeStart = currentPercentage;
				currentPercentage = currentPercentage + rewardWeights[i];
				// Entry i is picked when the draw falls in (rangeStart, currentPercentage].
				if(randomNumber <= rangeStart)
					continue;
				else
					if(randomNumber <= currentPercentage)
					{
						rewardGiven = true;
						Item item = RPGMIDlet.instance.bag.getItem(rewardIds[i]);
						if(item.hasImage)
						{
							try
				            {
								rewardImage = Image.createImage("/images/" + item.imagePath);
				            } catch (Exception e)
				            {
				                e.printStackTrace();
				            }
							// Rounds the icon width up to the next multiple of the layer height
							// strictly above it: a 40 px icon with a 16 px layer gives (2 + 1) *
							// 16 = 48.
							textAreaHeight = ((rewardImage.getWidth() / GameEngine.instance.screenLayer.getHeight() + 1) * GameEngine.instance.screenLayer.getHeight());
						}
						else
						{
							rewardImage = null;
							// Without an icon, the panel is three layer heights.
							textAreaHeight = GameEngine.instance.screenLayer.getHeight() * 3;
						}

						// One unit of the drawn item is added to the bag before the text is built.
						RPGMIDlet.instance.bag.addItem(item, 1);
						rewardText = new StringBuffer().append("獲得").append(item.name).toString();

						break;
					}
			}
			// A draw past the summed percents leaves rewardGiven false, and the loop draws again.
			if(rewardGiven)
				break;
		}
    }

    //y正向加
    private boolean slideToLane(Sprite sprite){
    	// Acts every second call. While the stop lies above the sprite (smaller y), the sprite
    	// moves; once the stop is level or below, the sprite snaps to it and the next stop becomes
    	// the target.
    	if(counter++ > 0)
    	{
    		counter = 0;
    		if(lanePositions[laneIndex] < sprite.getY())
			{
    			// Moves half the gap plus 3 px more, so even a 1 px gap closes. Rising 30 px takes
    			// steps of 18, 9 and 4 to 31 px up, then snaps back to 30 px up.
    			laneStep = (lanePositions[laneIndex] - sprite.getY()) / 2;
				if(lanePositions[laneIndex] - sprite.getY() > 0)
					laneStep += 3;
				else
					if(lanePositions[laneIndex] - sprite.getY() < 0)
						laneStep -= 3;

				sprite.setPosition(sprite.getX(), sprite.getY() + laneStep);
			}
			else
			{
				sprite.setPosition(sprite.getX(), lanePositions[laneIndex]);
				//reset
				laneIndex++;
				// After the fourth stop, the index is reset for the next slide and true reports
				// completion.
				if(laneIndex == lanePositions.length)
    			{
    				laneIndex = 0;
    				return true;
    			}
			}
    	}
    	return false;
    }
}
