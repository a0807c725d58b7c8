/*
 * Runs a J2ME side-scrolling shooting game on one Canvas. A worker thread started by start() loops
 * through update(), updateTime() and repaint(), then waits on the canvas monitor until paint()
 * calls notify(), so game logic advances once per painted frame. The byte state decides what
 * paint() draws and how keyPressed() reacts: menu, text pages between levels, play, pause, the
 * fail dialog, level done, help, about and records. During play, actors, effects and pickups live
 * in flat int arrays of fixed-size records. The update methods move them, and the draw methods
 * write the screen boxes that shoot() later tests hits against. All timing reads gameTime, which
 * stops while paused.
 */
package norbevik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    
    static int menuX=65;

    static int charSpacing=8;

    /**
     * Height in pixels of one text row in the pause, fail, level-number and level-done boxes.
     * Those boxes add 3 px between rows and a 6 px margin around the text.
     */
    static int lineHeight=11;
    
    /**
     * Frames of /ingame.png, filled by loader.loadFrames in init. The code uses them as follows: 7
     * to 9 for muzzle flashes, 13 to 16 for the HUD strip, weapon icons and health segment, 17 to
     * 26 for digits, 70 to 72 for pickups, 73 for the crosshair, and 0 to 12 and 76 to 78 for
     * effects.
     */
    Frame sprites[];

    Image sheetImage;

    Image soldierImage;

    /**
     * Points at one of the three soldier frame sets below. startLevel picks the set whose sheet
     * matches the soldier image that loadLevel loaded for the level.
     */
    Frame soldierFrames[];

    Frame soldierFrames1[];

    Frame soldierFrames2[];

    Frame soldierFrames3[];

    /**
     * Index of the first help line shown. keyPressed clamps it after each scroll key.
     */
    int helpScroll;

    /**
     * Index of the first line shown on a text page. keyPressed changes it freely, and drawBriefing
     * clamps it before drawing.
     */
    int briefScroll;

    public volatile Thread gameThread = null;

    public boolean running;


    /**
     * Game clock in ms. Every actor phase, spawn, animation and HUD timer reads it, and updateTime
     * advances it only while not paused.
     */
    public static long gameTime=0;

    /**
     * Wall-clock ms at start(). frameTime is measured from this moment.
     */
    public static long startTime;

    private byte state;

    /**
     * gameTime of the last setState. keyPressed uses its age to ignore select keys for 1000 ms on
     * text pages and for 3000 ms on the fail dialog, so a key held from the previous screen does
     * not skip them.
     */
    private long stateChangeTime;

    /**
     * This and several layout, HUD and lane fields below are overwritten by applyLayout during
     * init. The values written here only hold before that call.
     */
    private int menuStripX=32;

    private int menuLabelY=192;

    private int menuStripWidth=117;

    private int titleX=10;

    private int titleY=10;

    private int titleGap=6;

    private int menuItemX=11;

    private int menuItemY=51;

    private int menuItemSpacing=14;

    private int textX=8;

    private int textY=51;

    private int textLineSpacing=14;

    /**
     * Number of text rows shown at once on the help and text pages. applyLayout sets it to 9.
     */
    private int visibleLines=11;

    private int infoX=23;

    private int infoY=48;

    private int infoLineSpacing=14;

    /**
     * Horizontal distance from infoX to the score column on the records screen.
     */
    private int infoValueOffset=109;

    private int panelX=60;


    /**
     * Top-left corner of the HUD strip (sprite 13). drawHud redraws the strip only when dirty is
     * set.
     */
    private int hudX=0;

    private int hudY=186;

    private int mapOffsetY=22;

    /**
     * Lower limit, in pixels, for the crosshair's y. updatePlayer clamps playerY to mapHeight<<8.
     */
    public int mapHeight=180;

    private int bulletOffsetX=5;

    private int bulletOffsetY=5;

    private int grenadeOffsetX=3;

    private int grenadeOffsetY=3;

    /**
     * Half-size of the grenade's square blast box, which is centred on the aim point. A radius of
     * 17 gives a box 34 px wide.
     */
    private int blastRadius=17;

    private int weaponIconX=17;

    private int weaponIconY=194;

    private int bonusIconX=13;

    private int bonusIconY=194;

    private int healthBarX=107;

    private int healthBarY=196;

    /**
     * Number of segments in a full health bar. drawHud draws health*healthBarMax/100 segments.
     */
    private int healthBarMax=10;

    private int grenadeCountX=95;

    private int grenadeCountY=197;

    private int scoreX=143;

    private int scoreY=197;

    private int muzzleX=24;

    private int muzzleY=-12;

    private int flashDx=7;

    private int flashDy=3;

    private int soldierDx=-4;

    private int soldierDy=-12;

    private int shotDx=13;

    private int shotDy=-4;

    private int enemyDx=7;

    private int enemyDy=-4;

    private int shotBarDy=-2;

    private int shotBarDx=0;


    private int fireOffsetX1=7;

    private int fireOffsetX2=18;

    private int fireOffsetX3=24;


    private int bossDx=73;

    private int bossDy=-7;

    private int tankDx=73;

    private int tankDy=-3;

    private int tankFlashDx=5;

    private int tankFlashDy=-2;
    /**
     * Ground line for type 5 vehicles. Their body bottom sits here instead of on a lane's y.
     */
    private int bottomY=106;

    /**
     * Any bullet that hits nothing and lands lower on screen than this y leaves a ground-impact
     * effect.
     */
    private int minShotY=126;

    /**
     * Screen y of each lane. Infantry are drawn with their top at this y, and vehicles with their
     * body bottom on it. spawnEnemies and drawActors use only indices 0 to length-2, which is 0 to
     * 4 for six entries.
     */
    private int soldierYs[]={110,115,130,150,160,170};

    /**
     * Infantry walking speed per lane, in 8.8 fixed-point units per ms of delta.
     */
    private int laneSpeeds[]={2,3,4,5,6,6};

    /**
     * Screen x limit on the left, in px. Infantry walking left are removed below it, infantry
     * walking right spawn at cameraX plus this, and vehicles are removed below twice this (-60).
     */
    private int killDepth=-30;

    /**
     * Screen x limit on the right, in px. Infantry walking right are removed beyond it, while
     * infantry walking left and all vehicles spawn at cameraX plus this.
     */
    private int escapeDepth=200;

    /**
     * Minimum ms between two ground-impact effects.
     */
    private int impactInterval=100;

    /**
     * Length of a level in ms. The camera reaches the end of the map at this time, and
     * spawnEnemies is not called after it.
     */
    private int levelTime=180000;

    /**
     * Width of the scrolled map in px. The camera runs from 0 to maxProgress-screenWidth.
     */
    private int maxProgress=800;

    private int aimSpeedY=22;

    private int aimSpeedX=22;

  /**
   * Base delay before an armed actor fires again. Infantry wait this plus their jitter, and
   * vehicles wait twice this plus their jitter.
   */
  private int fireDelay=3000;

  /**
   * Length of one walk animation cycle, per soldier kind and direction.
   */
  private int walkLeftTime1=600;

  private int walkLeftTime2=700;

  private int walkRightTime1=600;

  private int walkRightTime2=600;

  /**
   * Length of a firing phase. The shooter's damage lands when it ends, and the muzzle-flash loop
   * uses the same length.
   */
  private int fireTime=1500;

  /**
   * Length of the infantry dying phase, including its blinking frames.
   */
  private int deathTime=1500;

  private int wreckTime=2500;

  /**
   * Lifetimes of effect types 11, 12 and 13 in drawEffects. Each effect plays its frame sequence
   * once and is then freed.
   */
  private int hitFrameTime=300;

  private int explosionFrameTime=300;

  private int impactFrameTime=400;

  /**
   * Minimum ms between the paired automatic shots fired in weapon mode 2.
   */
  private int shotCooldown=100;

  /**
   * How long the weapon bonus lasts after pickup, in ms.
   */
  private int weaponBonusTime=20000;

  /**
   * One row per level, indexed by levelIndex. The five columns are: the cap on occupied actor
   * slots (vehicles included), shots given to an armed infantry, percent chance that a new
   * infantry is armed, ms into the level before vehicles start, and minimum ms between vehicles.
   * For example, in row 0 at most 6 actors are up, 20% of infantry get 1 shot, and vehicles come
   * after 30000 ms and then every 60000 ms.
   */
  private int levelTable[][]={
    {6,1,20,30000,60000},
    {6,1,20,20000,60000},
    {7,1,25,20000,60000},
    {7,2,25,20000,60000},
    {7,2,30,30000,50000},
    {7,2,30,20000,50000},
    {8,2,30,20000,40000},
    {8,2,40,50000,40000},
    {8,3,50,20000,40000},
    {8,3,50,10000,40000},
  };

    /**
     * Holds the current level's map, loaded by loader.loadMap. Its frames and atlas image are used
     * to draw and hit-test vehicles, and freeImages clears it.
     */
    private SpriteSheet atlas = new SpriteSheet();

    public Font font;

    public static long frameTime;

    private boolean paused = false;

    /**
     * Maps a resource path to its loaded Image. getImage fills it, and freeImages removes the
     * level-specific entries.
     */
    public Hashtable imageCache;

    /**
     * Fixed seed, so each launch produces the same sequence of spawns, spreads and drops for the
     * same inputs.
     */
    public Random random = new Random(100L);

    private int score = 0;

    /**
     * Player health, from 0 to 100. paint() switches to the fail dialog once it reaches 0 or less.
     * Pickups clamp it, and enemy fire subtracts from it.
     */
    private int health = 100;

  /**
   * Codes of the menu entries in display order, as keyPressed handles them: 0 new game, 1 help, 2
   * records, 3 about, 4 exit and 11 continue. buildMenu rebuilds the list.
   */
  private byte menuItems[]={0,2,1,3,4};

  private int menuSelection=0;

  /**
   * 0 selects the restart row of the fail dialog and 1 selects the exit row. keyPressed clamps it
   * to that range.
   */
  private int failSelection=0;

    /**
     * 0 selects the back-to-game row of the pause box and 1 selects the exit row.
     */
    int pauseSelection =0;

    /**
     * screenWidth and screenHeight are static and are reset by applyLayout. paint() switches
     * screenHeight between fullHeight and hudHeight, so the play area stops above the HUD strip.
     */
    public static int screenWidth=176;

    public static int screenHeight=208;

    public static int fullHeight=208;

    public static int hudHeight=186;

    public int clipHeight=screenHeight;

    public int clipWidth=screenWidth;

    /**
     * Index of the current level. It selects the levelTable row, map, soldier sheet and text page.
     */
    int levelIndex=0;

    /**
     * Horizontal scroll of the map in px. An actor's screen x is (x>>8)-cameraX.
     */
    int cameraX;

    /**
     * Set whenever score, grenades, health or weapon change. drawHud repaints the HUD strip only
     * when it is set, then clears it.
     */
    private boolean dirty = false;

  /**
   * Crosshair position in 8.8 fixed point. updatePlayer keeps x within 0 to screenWidth<<8 and y
   * within 0 to mapHeight<<8.
   */
  public int playerX=0;

  public int playerY=0;

  /**
   * Direction currently held, as set by keyPressed. keyReleased clears it to 0.
   */
  public byte keyDir=0;

  /**
   * gameTime of the last crosshair move, used as the base for the movement delta.
   */
  public long lastTickTime=0;

  public long lastImpactTime=0;

  /**
   * gameTime when a pickup was last collected. drawHud shows the floating pickup label for 600 ms
   * after it.
   */
  private long bonusPickTime=0;

  /**
   * Screen point where the last pickup was hit, which is where the floating label starts.
   */
  private int hitX=0;

  private int hitY=0;

  private String hitLabel="";

  /**
   * Number of occupied slots found in the lanes drawn by the last drawActors. updateCamera ends
   * the level only when it is 0.
   */
  private int aliveCount=0;

  /**
   * gameTime of the last spawnEnemies call. update() spaces the calls at least 1000 ms apart.
   */
  private long lastSpawnTime=0;

  /**
   * Display texts, filled by initTexts and drawn with the sheet font.
   */
  private String labelContinue="";

  private String labelNewGame="";

  private String labelRecords="";

  private String labelHelp="";

  private String labelAbout="";

  private String labelExit="";

  private String labelLevelDone="";

  private String labelLevelPrefix="";

  private String labelExitMenu="";

  private String labelBackToGame="";

  private String labelRestart="";

  private String labelMissionFailed="";

    private String namePrompt="Ваше имя?";

    private String labelRecordsTitle="Рекорды";

    private String labelLoading="";

  private String bonusWeaponText;

  private String bonusGrenadeText;

  private String bonusHealthText;

  private String aboutLines[];

  private String helpLines[];

  /**
   * gameTime when the current level (or retry) began. The camera, spawn timing and level banner
   * count from it.
   */
  private long levelStartTime=0;

  /**
   * gameTime when the last vehicle was spawned.
   */
  private int lastVehicleTime=0;
  
  /**
   * One array of text lines per level, taken from StoryRenderer in init. Its length also decides
   * when the game moves to the closing pages.
   */
  private static String briefings[][];

  /**
   * Closing text shown in state 17. Only page 0 is drawn.
   */
  private static String epilogue[][];

  // 18 ints per actor: type, phase start time, phase, direction, hit points, x (8.8 fixed point), lane,
  // screen x, screen y, width, height, -, -, last update time, shots left, last shot time, shot delay jitter, bonus dropped
  private int actors[];

  // 4 ints per effect: type (10 = free), start time, x, y
  private int effects[];

  // 8 ints per pickup: type (0 = free), start time, x (8.8 fixed point), y, screen box x, y, width, height
  private int pickups[];

  /**
   * Animation sequences index into soldierFrames. Sets ending in 1 serve infantry type 1 and sets
   * ending in 2 serve type 2.
   */
  private int walkRightFrames1[]={0,1,2,3,4,5};
  private int walkRightFrames2[]={17,18,19,20,21,22};
  private int walkLeftFrames1[]={11,10,9,8,7,6};
  private int walkLeftFrames2[]={23,24,25,26,27,28};
  private int fireFrames1[]={12,13,12,13,12,13,12,13};
  private int fireFrames2[]={29,30,29,30,29,30,29,30};
  private int flashFrames[]={7,8,9,-1,-1,-1,-1,7,8,9,-1,-1,-1,-1,7,8,9};
  /**
   * An entry of -1 makes pickFrame return -1, which drawActors skips, so the dying soldier blinks.
   */
  private int dyingFrames1[]={15,16,-1,16,-1,16,-1,16,-1,16,-1,-1};
  private int dyingFrames2[]={32,33,-1,33,-1,33,-1,33,-1,33,-1,-1};

  /**
   * Sprite indices played by effect types 11 (hit), 13 (ground impact) and 12 (explosion).
   */
  private int hitFrames[]={10,11,12,12};

  private int impactFrames[]={76,77,78,78,76,76};

  private int explosionFrames[]={0,1,2,3,4,5,6};

  /**
   * Taken from StoryRenderer in init. drawHud and drawPickups read it at index n*2+1 for n from 0
   * to 179 and shift each product right by 12 bits, so its entries act as multipliers scaled by
   * 4096.
   */
  public int sineTable[];

  /**
   * 2 means automatic fire, where updatePlayer shoots two spread bullets each cooldown; 0 is the
   * plain mode. bonusWeaponTime starts at 0, so the starting mode 2 lasts until gameTime passes
   * weaponBonusTime.
   */
  private int weaponMode=2;

  private int lastShotTime=0;

  private int bonusWeaponTime=0;

  /**
   * startLevel resets it to 5, a grenade pickup clamps it to 9, and the HUD shows it as one digit.
   */
  private int grenades=6;

    /**
     * Maps an image path to a Hashtable from Integer frame index to Frame, as read by
     * loadFrameTables.
     */
    public Hashtable frameTables;

    StoryRenderer loader = new StoryRenderer();

  /**
   * Added to the name entry box by checkHighScore. commandAction recognises it by identity.
   */
  private static final Command enterCommand=new Command("Enter",Command.OK,0);

    /**
     * Order matters here. StoryRenderer gets this canvas and the shared tables first. Frame tables
     * and sprite frames load before any drawing. The actor (12*18), effect (12*4) and pickup (4*8)
     * arrays are sized to match the slot loops used everywhere. applyLayout then replaces the
     * default layout, and buildMenu reads the saved progress to decide whether Continue is
     * offered. State 2 opens on the menu.
     */
    public final void init()
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        briefings = StoryRenderer.storyLines;
        epilogue = StoryRenderer.epilogueLines;
        sineTable = StoryRenderer.rotationTable;
        StoryRenderer.canvas = this;
        imageCache = new Hashtable();
        frameTables = new Hashtable();
        loadFrameTables("/gfx.obj");
        sprites=new Frame[116];
        loader.loadFrames("/ingame.png",sprites);
        soldierFrames1=new Frame[37];
        soldierFrames2=new Frame[37];
        soldierFrames3=new Frame[37];
        loader.loadFrames("/soldier1.png",soldierFrames1);
        loader.loadFrames("/soldier2.png",soldierFrames2);
        loader.loadFrames("/soldier3.png",soldierFrames3);
        sheetImage=getImage("/ingame.png");
        state = 2;
        actors=new int[216];
        effects=new int[48];
        pickups=new int[32];
        clearSlots();

        initTexts();
        applyLayout();
        buildMenu();
    }

  /**
   * Frees slots by writing only their type field: 0 for actors and pickups, 10 for effects. The
   * other fields keep stale values until spawnActor, addEffect or spawnPickup overwrite them.
   */
  public final void clearSlots(){
    for(int i=0;i!=12;++i)actors[i*18]=0;
    for(int i=0;i!=12;++i)effects[i*4]=10;
    for(int i=0;i!=4;++i)pickups[i*8]=0;
  }

    /**
     * Advances gameTime by the wall-clock time since the previous call, unless paused. frameTime
     * always catches up, so time spent paused is dropped rather than added later. For example, if
     * frameTime is 1000 and the clock now reads 1040 past start, gameTime gains 40, or 0 while
     * paused.
     */
    private void updateTime()
    {
        if(frameTime!=System.currentTimeMillis()-startTime)
        {
            if(!paused)
            {
                long timeDiff=System.currentTimeMillis()-startTime-frameTime;
                gameTime+=timeDiff;
            }
            frameTime=System.currentTimeMillis()-startTime;
        }
    }

    /**
     * One update per frame. wait() releases the monitor so paint() can run, and the notify() at
     * the end of paint() wakes this loop. Any exception from wait, interrupts included, is
     * swallowed. Clearing running stops the loop after the current wait returns.
     */
    public final void run()
    {
        while(running)
        {
            update();
            updateTime();
            synchronized(this){
                repaint();
                try{this.wait();}
                catch(Throwable e){}
            }
        }
    }

  /**
   * Synchronized with paint and keyPressed, so actor arrays never change mid-draw. In play (state
   * 0) new enemies are spawned at most once per second until levelTime has passed. On the
   * level-done screen (state 14) the world keeps moving but nothing new is spawned.
   */
  public final synchronized void update(){
    if(state==0){
      updateCamera();
      updatePlayer();
      updateActors();
      if((int)(gameTime-levelStartTime)<levelTime && Math.abs(gameTime-lastSpawnTime)>1000L){
          lastSpawnTime=gameTime;
          spawnEnemies();
      }
    }
    if(state==14){
      updateCamera();
      updatePlayer();
      updateActors();
    }
  }

  public final void setPaused(boolean p)
  {
    paused=p;
  }

    /**
     * Each frame starts at full height and full clip. The checks are separate ifs, not else-ifs,
     * so the states are mutually exclusive only because state holds one value. Pause (13) and fail
     * (1) draw only their box, over whatever the canvas last showed. In play, health at or below 0
     * switches to the fail dialog after the frame is drawn. The final notify() wakes the run loop.
     */
    public final synchronized void paint(Graphics g)
    {
        screenHeight=fullHeight;
        g.setClip(0,0,screenWidth,screenHeight);
        if(state==1)
        {
            drawFailMenu(g);
        }
        if(state==15 || state==17)
        {
            clipHeight=screenHeight;
            drawBriefing(g);
        }
        if (state==14)
        {
            screenHeight=hudHeight;
            drawMap(g);
            drawPickups(g);
            drawActors(g);
            drawEffects(g);
            drawHud(g);
            drawCrosshair(g);
            drawLevelDone(g);
        }
        if(state==13)
        {
            drawPauseMenu(g);
        }
        if (state==2 || state==5)
        {
            clipHeight=screenHeight;
            drawMenu(g);
        }
        if (state==0)
        {
            screenHeight=hudHeight;
            drawMap(g);
            drawPickups(g);
            drawActors(g);
            drawEffects(g);
            drawHud(g);
            drawCrosshair(g);
            if (health<=0)
            {
                setState((byte)1);
            }
        }
        if (state==6)
        {
            drawLoading(g);
        }
        if (state==3)
        {
            drawAbout(g);
        }
        if (state==8)
        {
            drawRecords(g);
        }
        if (state==7)
        {
            drawHelp(g);
        }

        this.notify();
    }

  /**
   * Sets running before the thread starts so that its loop runs. gameTime and frameTime restart
   * from zero, measured from the new startTime.
   */
  final synchronized void start(){
      running = true;
      gameThread = new Thread(this);
      gameThread.start();
      startTime=System.currentTimeMillis();
      gameTime=0;
      frameTime=0;
  }

    /**
     * Returns the cached image for a resource path, or loads it with Image.createImage and caches
     * it. Load errors are printed to System.err.
     */
    public final Image getImage(String name)
    {
        Image img=(Image)imageCache.get(name);
        if(img!=null)
            return img;
        try
        {
            img=Image.createImage(name);
        }
        catch(IOException e)
        {
            System.err.println("GetImageFromMgr( name:"+name+") "+e.toString());
        }
        imageCache.put(name,img);
        return img;
    }

    /**
     * Reads a stream made of a header string (skipped), a table count, and then for each table a
     * file name, a frame count and five ints per frame: index, x, y, width, height. Each table is
     * keyed by the file name with its last four characters replaced, so set1.xyz becomes
     * /set1.png. The old tables are cleared first, and on an IOException the tables read so far
     * are kept.
     */
    public final void loadFrameTables(String name)
    {
        InputStream in=null;
        try
        {
            frameTables.clear();
            in=getClass().getResourceAsStream(name);
            DataInputStream stream=new DataInputStream(in);
            loader.readString(stream);
            int tableCount=loader.readInt(stream);
            for(int i=0;i!=tableCount;++i)
            {
                Hashtable frames=new Hashtable();
                String fileName=loader.readString(stream);
                int fcount=loader.readInt(stream);
                for(int j=0;j!=fcount;++j)
                {
                    int idx=loader.readInt(stream);
                    int x=loader.readInt(stream);
                    int y=loader.readInt(stream);
                    int w=loader.readInt(stream);
                    int h=loader.readInt(stream);
                    frames.put(new Integer(idx),new Frame(x,y,w,h));
                }
                String key="/"+fileName.substring(0,fileName.length() - 4)+".png";
                frameTables.put(key,frames);
            }
        }
        catch(IOException e)
        {
            System.err.println(e.toString());
        }
        finally
        {
            try{if(in!=null)in.close();}catch(IOException e){}
        }
    }

    /**
     * Returns a zero-sized frame when the image has no table or the index is missing, so callers
     * never receive null.
     */
    public final Frame getFrame(String name,int idx)
    {
        Frame dummy=new Frame(0,0,0,0);
        Hashtable frames=(Hashtable)frameTables.get(name);
        if(frames==null)
            return dummy;
        Frame frame=(Frame)frames.get(new Integer(idx));
        if(frame==null)
            return dummy;
        return frame;
    }

    final boolean isSelectKey(int keyCode, int gameAction)
    {
        // These are the select keys: codes 10 and 9, the FIRE game action, and key 5.
        if(keyCode!=10 && keyCode!=9 && gameAction!=Canvas.FIRE && keyCode!=Canvas.KEY_NUM5)
            return false;
        return true;
    }

  protected final synchronized void keyPressed(int keyCode){
        // Age of the current screen in game ms, used to hold off select keys on the text pages and
        // the fail dialog.
        int elapsedTime=(int)Math.abs(gameTime-stateChangeTime);
        int gameAction=0;
        // getGameAction may throw for a code that is not a key. gameAction then stays 0, which
        // matches none of the Canvas directions or FIRE.
        try
        {
            gameAction=getGameAction(keyCode);
        }
        catch(IllegalArgumentException e)
        {
            System.err.println(e.toString());
        }

        if(this.state==0 || state==14)
        {
                        // keyDir: 1 up, 2 down, 3 left, 4 right, 5 up-left, 6 up-right, 7 down-left,
                        // 8 down-right.
                        switch(gameAction)
                        {
                            case Canvas.UP:
                                keyDir=1;
                                break;
                            case Canvas.LEFT:
                                keyDir=3;
                                break;
                            case Canvas.RIGHT:
                                keyDir=4;
                                break;
                            case Canvas.DOWN:
                                keyDir=2;
                                break;
                        }
                        // Number keys are checked after game actions. On a device where a digit
                        // also maps to a game action, the digit's own direction wins.
                        switch(keyCode) 
                        {
                            case Canvas.KEY_NUM2:
                                keyDir=1;
                                break;
                            case Canvas.KEY_NUM8:
                                keyDir=2;
                                break;
                            case Canvas.KEY_NUM4:
                                keyDir=3;
                                break;
                            case Canvas.KEY_NUM6:
                                keyDir=4;
                                break;
                            case Canvas.KEY_NUM1:
                                keyDir=5;
                                break;
                            case Canvas.KEY_NUM7:
                                keyDir=7;
                                break;
                            case Canvas.KEY_NUM3:
                                keyDir=6;
                                break;
                            case Canvas.KEY_NUM9:
                                keyDir=8;
                                break;
                        }
            // '#' fires one pistol shot (kind 0) at the crosshair pixel. It takes 3 hit points
            // from infantry, 1 from a vehicle.
            if(keyCode==KEY_POUND)
            {
                int x=playerX>>8;
                int y=playerY>>8;
                shoot(x,y,0);
            }
            // '*' throws a grenade (kind 1) only while any remain. dirty makes the HUD repaint the
            // new count.
            if(keyCode==KEY_STAR && grenades>0)
            {
                shoot(playerX>>8,playerY>>8,1);
                --grenades;
                dirty=true;
            }
            // Key 7 pauses by assigning state directly, so stateChangeTime is not touched. keyDir
            // stays at 7 (down-left) from the switch above until the key is released.
            if(keyCode==Canvas.KEY_NUM7)
            {
                this.state=13;
                setPaused(true);
                return;
            }
        }
        // On the level-done screen a select key moves on. The last entry of briefings leads to the
        // closing pages (17) instead of another level. With 10 entries, levelIndex 9 goes to state
        // 17.
        if(this.state==14 && isSelectKey(keyCode,gameAction))
        {
            if(levelIndex>=briefings.length-1)
            {
                freeImages();
                setState((byte)17);
                return;
            }
            freeImages();
            ++levelIndex;
            loadLevel();
            setState((byte)15);
            return;
        }
        if(this.state==3 && isSelectKey(keyCode,gameAction))
        {
            setState((byte)2);
            return;
        }
        // Keys count here only after the page has been shown for 1000 ms. briefScroll is not
        // bounded here because drawBriefing clamps it.
        if((this.state==15 || state==17) && elapsedTime>1000)
        {
            if(gameAction==Canvas.UP)
            {
                --briefScroll;
            }
            if(gameAction==Canvas.DOWN)
            {
                ++briefScroll;
            }
            // Starting play resets the level clock and slots. The text-page background image is
            // dropped from the cache before play begins.
            if(isSelectKey(keyCode, gameAction) && this.state == 15) 
            {
                dirty=true;
                startLevel();
                if(imageCache.containsKey("/briefing.png"))
                {
                    imageCache.remove("/briefing.png");
                }
                setState((byte)0);
                return;
            }
            // The index goes up once more after the closing pages. Running past the last entry
            // returns to the cover and, through checkHighScore, to the menu.
            if(isSelectKey(keyCode, gameAction) && this.state == 17) 
            {
                dirty=true;
                ++levelIndex;
                if(levelIndex>=briefings.length)
                {
                    freeImages();
                    loadCover();
                    checkHighScore();
                    return;
                }
                loadLevel();
                setState((byte)15);
                return;
            }
        }
        // Pause box: selection 0 resumes by setting state 0 directly. Selection 1 resets the
        // selection, unpauses, frees the level images and goes through the high-score check to the
        // menu.
        if(this.state==13)
        {
            if(isSelectKey(keyCode,gameAction))
            {
                if(pauseSelection==0)
                {
                    this.state=0;
                    setPaused(false);
                    return;
                }
                pauseSelection=0;
                setPaused(false);
                freeImages();
                checkHighScore();
                return;
            }
            switch(gameAction)
            {
                case Canvas.UP:
                    --pauseSelection;
                    break;
                case Canvas.DOWN:
                    ++pauseSelection;
                    break;
            }
            // The selection is clamped to 0..1, so it does not wrap.
            pauseSelection=loader.clamp(pauseSelection,0,1);
        }
        if(this.state==1)
        {
            // Select is accepted only after the dialog has been up for 3000 ms.
            if(isSelectKey(keyCode, gameAction) && elapsedTime > 3000) 
            {
                // Restart keeps the loaded map and level but zeroes the score and restores health
                // to 100. startLevel then clears all slots.
                if(failSelection==0)
                {
                    score=0;
                    health=100;
                    startLevel();
                    setState((byte)0);
                    return;
                }
                failSelection=0;
                setPaused(false);
                freeImages();
                checkHighScore();
                return;
            }
            switch(gameAction)
            {
                case Canvas.UP:
                    --failSelection;
                    break;
                case Canvas.DOWN:
                    ++failSelection;
                    break;
            }
            failSelection=loader.clamp(failSelection,0,1);
        }
        if(this.state==8 && isSelectKey(keyCode,gameAction))
        {
            setState((byte)2);
            return;
        }
        if(this.state==7)
        {
            if(isSelectKey(keyCode,gameAction))
            {
                setState((byte)2);
                return;
            }
            if(gameAction==Canvas.UP)
            {
                --helpScroll;
            }
            if(gameAction==Canvas.DOWN)
            {
                ++helpScroll;
            }
            // The help scroll is clamped after each move so the page index stays within the help
            // lines.
            helpScroll=loader.clamp(helpScroll,0,helpLines.length-visibleLines+1);
        }
        // Left and right wrap around the menu list. Example with five items: LEFT from 0 goes to
        // 4.
        if(this.state==2)
        {
            switch(gameAction)
            {
                case Canvas.LEFT:
                    --menuSelection;
                    if(menuSelection<0)
                    {
                        menuSelection=menuItems.length-1;
                    }
                    break;
                case Canvas.RIGHT:
                    ++menuSelection;
                    if(menuSelection>=menuItems.length)
                    {
                        menuSelection=0;
                    }
                    break;
            }
            if(isSelectKey(keyCode, gameAction)) 
            {
                byte item=menuItems[menuSelection];
                if(item==0)
                {
                    score=0;
                    health=100;
                    levelIndex=0;
                    freeImages();
                    loadLevel();
                    setState((byte)15);
                    return;
                }
                // Continue resumes at the level saved by startLevel. It runs startLevel here, and
                // again when the text page is confirmed.
                if(item==11)
                {
                    score=0;
                    health=100;
                    levelIndex=ScoreStore.loadFlag();
                    freeImages();
                    loadLevel();
                    startLevel();
                    setState((byte)15);
                    return;
                }
                if(item==3)
                {
                    setState((byte)3);
                    return;
                }
                if(item==1)
                {
                    setState((byte)7);
                    return;
                }
                if(item==2)
                {
                    setState((byte)8);
                    return;
                }
                // Exit asks the MIDlet to be destroyed through notifyDestroyed.
                if(item == 4)
                {
                    MIDlet midlet=NorbeVik.getMidlet();
                    midlet.notifyDestroyed();
                    return;
                }
            }
        }
    }

    /**
     * Releasing any direction clears keyDir, diagonals 1, 3, 7 and 9 included. Keys 2, 4, 6 and 8
     * clear it only through the game action that getGameAction maps them to.
     */
    protected final void keyReleased(int keyCode)
    {
        int gameAction=0;
        try
        {
            gameAction=getGameAction(keyCode);
        }
        catch(IllegalArgumentException e)
        {
            System.err.println(e.toString());
        }
        if(gameAction==Canvas.UP || gameAction==Canvas.DOWN
        || gameAction==Canvas.LEFT || gameAction==Canvas.RIGHT
        || keyCode==Canvas.KEY_NUM1 || keyCode==Canvas.KEY_NUM7
        || keyCode==Canvas.KEY_NUM3 || keyCode==Canvas.KEY_NUM9)
        {
            keyDir=0;
        }
    }

    /**
     * Continue (code 11) is put first only when saved progress is nonzero. The selection is
     * clamped because the list length changes between 5 and 6, so the same index may now point at
     * a different entry.
     */
    final void buildMenu()
    {
        if(ScoreStore.loadFlag()!=0)
        {
            menuItems=new byte[]{11,0,2,1,3,4};
        }
        else
        {
            menuItems=new byte[]{0,2,1,3,4};
        }
        menuSelection=loader.clamp(menuSelection,0,menuItems.length-1);
    }

    /**
     * Records the change time for key debouncing. Entering the menu rebuilds it so a newly saved
     * level shows Continue. Entering the closing pages frees the level images.
     */
    final synchronized void setState(byte newState)
    {
        stateChangeTime=gameTime;
        if(newState==2)
        {
            buildMenu();
        }
        if(newState==17)
        {
            freeImages();
        }
        this.state = newState;
    }

    /**
     * Only state 2 draws here. State 5 reaches this method from paint() but produces nothing.
     */
    final void drawMenu(Graphics g)
    {
        if(this.state==2)
        {
            clipHeight=screenHeight;
            g.drawImage(getImage("/cover.png"),0,0,0);
            String lbl="";
            byte selectedItem=menuItems[menuSelection];
            if(selectedItem==11)
            {
                lbl=labelContinue;
            }
            if(selectedItem==0)
            {
                lbl=labelNewGame;
            }
            if(selectedItem==2)
            {
                lbl=labelRecords;
            }
            if(selectedItem==1)
            {
                lbl=labelHelp;
            }
            if(selectedItem==3)
            {
                lbl=labelAbout;
            }
            if(selectedItem==4)
            {
                lbl=labelExit;
            }
            // Example with the applied layout (strip at 32, width 113): a 61 px label starts at
            // 32+(52>>1), which is 58.
            int width=loader.textWidth(lbl);
            // The label is centred in a strip menuStripWidth wide starting at menuStripX.
            // Subtraction binds before >>.
            int x=menuStripX+(menuStripWidth-width>>1);
            loader.drawText(g,sheetImage,x,menuLabelY,sprites,lbl);
        }
    }

    /**
     * Drops the cover, soldier sheets, map sets and text-page background from the cache, clears
     * the map data in atlas, and asks for a garbage collection. The next getImage or loadMap
     * reloads them. /ingame.png stays cached and sheetImage keeps its reference.
     */
    private final synchronized void freeImages()
    {
        if(imageCache.containsKey("/cover.png"))
        {
            imageCache.remove("/cover.png");
        }
        if(imageCache.containsKey("/soldier1.png"))
        {
            imageCache.remove("/soldier1.png");
        }
        if(imageCache.containsKey("/soldier2.png"))
        {
            imageCache.remove("/soldier2.png");
        }
        if(imageCache.containsKey("/soldier3.png"))
        {
            imageCache.remove("/soldier3.png");
        }
        if(imageCache.containsKey("/set1.png"))
        {
            imageCache.remove("/set1.png");
        }
        if(imageCache.containsKey("/set2.png"))
        {
            imageCache.remove("/set2.png");
        }
        if(imageCache.containsKey("/set3.png"))
        {
            imageCache.remove("/set3.png");
        }
        if(imageCache.containsKey("/briefing.png"))
        {
            imageCache.remove("/briefing.png");
        }
        atlas.tileMap=null;
        atlas.tileData=null;
        atlas.image=null;
        soldierImage=null;
        Runtime.getRuntime().gc();
    }

    /**
     * Switches to the loading screen (state 6) and asks for it to be painted before the blocking
     * one-second sleep and cover load, then restores the saved state. updateTime afterwards brings
     * the clocks up to date.
     */
    private final void loadCover()
    {
        byte saved=this.state;
        this.state=6;
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException ignored)
        {
        }
        getImage("/cover.png");
        updateTime();
        this.state=saved;
    }

    /**
     * Works like loadCover, but frees the old images first and then loads the current level's map
     * into atlas and its soldier sheet.
     */
    private final void loadLevel()
    {
        byte saved=this.state;
        this.state=6;
        repaint();
        serviceRepaints();
        try{Thread.sleep(1000L);}
        catch(InterruptedException ignored){}
        freeImages();
        loader.loadMap(mapName(levelIndex),atlas);
        soldierImage=getImage(soldierImageName(levelIndex));
        updateTime();
        this.state=saved;
    }

    /**
     * Returns one of three literal paths per level. Callers compare the result with ==, which
     * holds because equal string literals in Java are the same object.
     */
    private final String soldierImageName(int level)
    {
        if(level==0)
        {
            return "/soldier2.png";
        }
        if(level==1)
        {
            return "/soldier3.png";
        }
        if(level==2)
        {
            return "/soldier2.png";
        }
        if(level==3)
        {
            return "/soldier3.png";
        }
        if(level==4)
        {
            return "/soldier2.png";
        }
        if(level==5)
        {
            return "/soldier1.png";
        }
        if(level==6)
        {
            return "/soldier2.png";
        }
        if(level==7)
        {
            return "/soldier3.png";
        }
        if(level==8)
        {
            return "/soldier2.png";
        }
        if(level==9)
        {
            return "/soldier3.png";
        }
        return "/soldier3.png";
    }

    /**
     * The map decides the scenery and, through vehicleType, which vehicle appears.
     */
    private final String mapName(int level)
    {
        if(level == 0) return "/map3.map";
        if(level == 1) return "/map3.map";
        if(level == 2) return "/map2.map";
        if(level == 3) return "/map1.map";
        if(level == 4) return "/map1.map";
        if(level == 5) return "/map3.map";
        if(level == 6) return "/map2.map";
        if(level == 7) return "/map2.map";
        if(level == 8) return "/map2.map";
        if(level == 9) return "/map1.map";
        return "/map1.map";
    }

  /**
   * startLevel selects the frame set matching the sheet that loadLevel loaded, using literal
   * identity as noted on soldierImageName. It also stores levelIndex as saved progress when higher
   * than before. Health and score are not reset here; callers do that, so they carry over between
   * levels.
   */
  final void startLevel(){
    if(soldierImageName(levelIndex)=="/soldier1.png")soldierFrames=soldierFrames1;
    if(soldierImageName(levelIndex)=="/soldier2.png")soldierFrames=soldierFrames2;
    if(soldierImageName(levelIndex)=="/soldier3.png")soldierFrames=soldierFrames3;
      if(levelIndex > ScoreStore.loadFlag())
      {
          ScoreStore.saveFlag((byte)levelIndex);
      }
    updateTime();
    cameraX=0;
    levelStartTime=gameTime;
    // Actors, effects and pickups of an earlier run or attempt don't carry into this one.
    clearSlots();
    grenades=5;
  }

  private final void drawBriefing(Graphics g){
    drawBackground(g,titleX,titleGap,titleY);
    String pages[][]=briefings;
        int level=levelIndex;
        if(this.state==17)
        {
            level=0;
            pages=epilogue;
        }
        if(levelIndex<0||level>=pages.length)
        {
            return;
        }
    briefScroll=loader.clamp(briefScroll,0,pages[level].length-visibleLines);
    for(int line=0;line!=visibleLines;++line){
      String text="";
      if(line+briefScroll>=0&&line+briefScroll<pages[level].length)text=pages[level][line+briefScroll];
      loader.drawText(g,sheetImage,textX,textY+textLineSpacing*line,sprites,text);
    }
  }

    /**
     * Centred on the full screen. Subtraction binds before >>, so a 60 px label at width 176
     * starts at x = 58.
     */
    private final void drawLoading(Graphics g)
    {
        g.setColor(0,0,0);
        g.fillRect(0,0,screenWidth,screenHeight);
        int width=loader.textWidth(labelLoading);
        loader.drawText(g,sheetImage,screenWidth-width>>1,(screenHeight>>1)-5,sprites,labelLoading);
    }

  private final void drawAbout(Graphics g){
    drawBackground(g,titleX,titleGap,titleY);
    for(int i=0;i!=aboutLines.length;++i)loader.drawText(g,sheetImage,menuItemX,menuItemY+menuItemSpacing*i,sprites,aboutLines[i]);
  }

  /**
   * Paints a black screen, a grey panel at (2,43) 172x137 with a darker outline, dark rules near
   * the top, and frame 0 of /briefing.png at (38,1). The image and its frame come from getImage
   * and getFrame, so a missing table yields a zero-sized frame.
   */
  private final void drawBackground(Graphics g,int left,int top,int width){
    g.setColor(0,0,0);

      g.setClip(0, 0,screenWidth,screenHeight);


    g.fillRect(0,0,screenWidth,screenHeight);


      g.setColor(0x9c, 0xa1, 0xb2); 
      g.fillRect(2, 43, 172, 137);
      g.setColor(0x64, 0x66, 0x70);
      g.drawRect(2, 43, 172, 137);

      g.setColor(0x37,0x37,0x37);
    g.fillRect(2,9,172,1);
    g.fillRect(2,15,172,18);

    g.fillRect(2,38,172,1);
    
    Frame frm = getFrame("/briefing.png", 0);
    loader.drawRegion(g, getImage("/briefing.png"), 38, 1, frm.x, frm.y, frm.width, frm.height);
    
  }

  /**
   * ScoreStore.loadScores returns a Vector of alternating name and Integer score. It is read on
   * every paint, and rows start one line below the title.
   */
  private final void drawRecords(Graphics g){
    drawBackground(g,titleX,titleGap,titleY);
      Vector data=ScoreStore.loadScores();
    loader.drawText(g,sheetImage,panelX,infoY,sprites,labelRecordsTitle);
    for(int i=0;i != data.size() / 2;++i){
      String name = (String) data.elementAt(i * 2);
      Integer score = (Integer) data.elementAt(i * 2 + 1);
      loader.drawText(g,sheetImage,infoX,infoY+infoLineSpacing*i+infoLineSpacing,sprites,name);
      loader.drawText(g,sheetImage,infoX+infoValueOffset,infoY+infoLineSpacing*i+infoLineSpacing,sprites,"" + score);
    }
  }

  private final void drawHelp(Graphics g){
    drawBackground(g,titleX,titleGap,titleY);
    for(int i=0;i!=visibleLines;++i){
      String rowText="";
      if(i+helpScroll>=0&&i+helpScroll<helpLines.length)rowText=helpLines[i+helpScroll];
      loader.drawText(g,sheetImage,textX,textY+textLineSpacing*i,sprites,rowText);
    }
    g.setClip(0, 0, screenWidth, screenHeight);

  }

  /**
   * Asks for a name only when the score beats at least one stored entry. An empty score list never
   * prompts. The menu state is set either way, so the canvas shows the menu when commandAction
   * returns to it.
   */
  private final void checkHighScore(){
    Vector dataSet=ScoreStore.loadScores();
    for(int i=0;i != dataSet.size() / 2;++i){
      Integer value = (Integer) dataSet.elementAt(i * 2 + 1);
      if(value.intValue()<score){
          TextBox nameBox=new TextBox(namePrompt,"",8,TextField.ANY);
          Display display=Display.getDisplay(NorbeVik.getMidlet());
          nameBox.addCommand(enterCommand);
          nameBox.setCommandListener(this);
          display.setCurrent(nameBox);
          setState((byte)2);
          return;
      }
    }
    setState((byte)2);
  }

    /**
     * An empty name becomes "noname". The pair is inserted before the first stored score lower
     * than this one, keeping the list in descending order, and the whole list is saved. If no
     * stored score is lower, the list is saved unchanged.
     */
    public final synchronized void commandAction(Command command, Displayable screen)
    {
        if(command==enterCommand)
        {
            String name=((TextBox)screen).getString();
            if("".equals(name))
            {
                name="noname";
            }
            Display.getDisplay(NorbeVik.getMidlet()).setCurrent(this);
            Vector dataSet=ScoreStore.loadScores();
            for(int i=0;i != dataSet.size() / 2;++i)
            {
                Integer value=(Integer)dataSet.elementAt(i * 2 + 1);
                if(value.intValue()<score)
                {
                    dataSet.insertElementAt(new Integer(score),i*2);
                    dataSet.insertElementAt(name,i*2);
                    break;
                }
            }
            ScoreStore.saveScores(dataSet);
        }
    }

  /**
   * The box is as wide as the wider label plus a 6 px margin. Rows sit lineHeight+3 apart, so with
   * lineHeight 11 the second row is at boxY+14 and the selection frame moves by 14.
   */
  private final void drawPauseMenu(Graphics g){
    int width=loader.textWidth(labelExitMenu);
    int backWidth=loader.textWidth(labelBackToGame);
    if(width<backWidth)width=backWidth;
    int boxX=screenWidth-width>>1;
    int boxY=(screenHeight-(lineHeight*2+3)>>1);
    g.setColor(0,0,0);
    g.fillRect(boxX-6,boxY-6,width+12,lineHeight*2+3+12);
    g.setColor(255,0,0);
    g.drawRect(boxX-6,boxY-6,width+12,lineHeight*2+3+12);
    g.drawRect(boxX-6+2,boxY-6+2,width+12-4,lineHeight*2+3+12-4);
    loader.drawText(g,sheetImage,boxX,boxY,sprites,labelBackToGame);
    loader.drawText(g,sheetImage,boxX,boxY+lineHeight+3,sprites,labelExitMenu);
    g.drawRect(boxX-1,boxY+pauseSelection*(3+lineHeight)-1,width+2,lineHeight+2);
  }

  /**
   * The box is sized from the title. The restart and exit rows are centred under it, and the
   * selection frame sits on row 1 or 2, since row 0 is the title. With lineHeight 11,
   * failSelection 0 places it 14 px below the title.
   */
  private final void drawFailMenu(Graphics g){
    int restartWidth=loader.textWidth(labelRestart);
    int exitWidth=loader.textWidth(labelExitMenu);
    int titleWidth=loader.textWidth(labelMissionFailed);
    int boxX=(screenWidth-titleWidth>>1)-6;
    int boxY=(screenHeight-(lineHeight*3+6)>>1)-6;
    int boxW=titleWidth+12;
    int boxH=lineHeight*3+6+12;
    g.setColor(0,0,0);
    g.fillRect(boxX,boxY,boxW,boxH);
    g.setColor(255,0,0);
    g.drawRect(boxX,boxY,boxW,boxH);
    g.drawRect(boxX+2,boxY+2,boxW-4,boxH-4);

    int restartOffset=titleWidth-restartWidth>>1;
    int exitOffset=titleWidth-exitWidth>>1;
    loader.drawText(g,sheetImage,boxX+6,boxY+6,sprites,labelMissionFailed);
    loader.drawText(g,sheetImage,boxX+6+restartOffset,boxY+6+lineHeight+3,sprites,labelRestart);
    loader.drawText(g,sheetImage,boxX+6+exitOffset,boxY+6+2*lineHeight+6,sprites,labelExitMenu);
    g.drawRect(boxX+6-1,boxY+6+(failSelection*(lineHeight+3)+(lineHeight+3))-1,titleWidth+2,lineHeight+2);
  }

  /**
   * Sets a 176x182 screen with a 160 px play area above the HUD and repositions the HUD pieces to
   * match. The lane y values and the type 5 ground line are replaced as well.
   */
  final void applyLayout(){
    menuStripX=32;
    menuLabelY=165;
    menuStripWidth=113;
    visibleLines=9;
    screenWidth=176;
    screenHeight=182;
    fullHeight=182;
    hudHeight=160;
    clipHeight=screenHeight;
    clipWidth=screenWidth;
    soldierYs=new int[] {102,114,123,133,143,143};
    hudY=160;
    mapOffsetY=0;
    mapHeight=170;
    weaponIconX=10;
    weaponIconY=168;
    bonusIconX=10;
    bonusIconY=168;
    healthBarX=106;
    healthBarY=170;
    healthBarMax=9;
    grenadeCountX=95;
    grenadeCountY=171;
    scoreX=143;
    scoreY=170;
    bottomY=90;
  }

    final void initTexts()
    {
        labelContinue="Продолжить";
        labelNewGame="Новая игра";
        labelRecords="Рекорды";
        labelHelp="Помощь";
        labelAbout="О игре";
        labelExit="Выход";
        labelLevelDone="Уровень пройден";
        labelLevelPrefix="Уровень ";
        labelRecordsTitle="Рекорды";
        labelLoading="Загрузка";
        labelBackToGame="Назад в игру";
        labelExitMenu="Выйти в меню";
        labelRestart="Начать заново";
        labelMissionFailed="Миссия провалена";

      String helpLines[]={
        "        Помощь:",
        "6,4-Вправо, влево.",
        "5,8-Вверх,вниз.",
        "*-граната.",
        "#-пистолет.",
        "7-пауза."
      };
        this.helpLines=helpLines;
        String aboutLines[]={
              "     Об игре:",
              " Операция: Ястреб",
              "Разработчик:",
              " Студия Пример",
              "Издатель:",
              " Пример Паблишинг"
        };
        this.aboutLines=aboutLines;
        bonusWeaponText="+weapon";
        bonusGrenadeText="+grenade";
        bonusHealthText="+health";
    }

    /**
     * Draws the map scrolled by cameraX, offset down by mapOffsetY, over the current screen
     * height.
     */
    final void drawMap(Graphics g)
    {
        loader.drawScene(atlas, cameraX, mapOffsetY, 0, 0, screenWidth, screenHeight, g);
    }

    /**
     * The camera is the level's elapsed time scaled onto the scrollable map width. For example,
     * 90000 of 180000 ms gives (800-176)*90000/180000 = 312 px. The level ends only in play (state
     * 0), once the time is used up and the last drawActors counted no actors.
     */
    private final void updateCamera()
    {
        boolean isLevelComplete=false;
        cameraX=(int)(gameTime-levelStartTime);
        if(cameraX>levelTime)
        {
            cameraX=levelTime;
            isLevelComplete=true;
        }
        cameraX=(maxProgress-screenWidth)*cameraX/levelTime;
        if(aliveCount==0 && isLevelComplete)
        {
            if (this.state==0)
            {
                setState((byte)14);
            }
        }
    }

  /**
   * The floating pickup label, the level-number banner during the first 2000 ms, and the weapon
   * timeout are handled every frame. The HUD strip itself is repainted only when dirty.
   */
  final void drawHud(Graphics g){
    long elapsed=gameTime-bonusPickTime;
    if(elapsed<600)
    {
      // elapsed below 600 keeps colorStep and moveStep within 0 to 59, so the table reads stay at
      // index 119 or less.
      int colorStep=(int)elapsed/10%180;
      int moveStep=(int)elapsed*60/600;
      int red=230*sineTable[colorStep*2+1]>>12;
      int green=15*sineTable[colorStep*2+1]>>12;
      g.setFont(font);
      g.setColor(24+red,240+green,24+red);
      int radius=20;
      int labelPosX=hitX+(radius*sineTable[moveStep*2+1]>>12)-radius;
      int labelPosY=hitY-(radius*sineTable[moveStep*2+1]>>12);
      g.drawString(hitLabel,labelPosX,labelPosY,0);
    }
    if((gameTime-levelStartTime)<2000)
    {
      String levelText=labelLevelPrefix+(levelIndex+1);
      int textWidth=loader.textWidth(levelText);
      int boxX=(screenWidth-textWidth>>1)-6;
      int boxY=(screenHeight-lineHeight>>1)-6;
      int boxW=textWidth+12;
      int boxH=lineHeight+12;
      g.setColor(0,0,0);
      g.fillRect(boxX,boxY,boxW,boxH);
      g.setColor(255,0,0);
      g.drawRect(boxX,boxY,boxW,boxH);
      g.drawRect(boxX+2,boxY+2,boxW-4,boxH-4);
      loader.drawText(g,sheetImage,boxX+6,boxY+6,sprites,levelText);
    }
    // The weapon bonus lasts weaponBonusTime (20000 ms) from bonusWeaponTime, then the weapon falls
    // back to mode 0.
    int bonusAge=(int)gameTime-bonusWeaponTime;
    if(bonusAge>weaponBonusTime)
    {
      weaponMode=0;
      dirty=true;
    }
    boolean iconVisible=true;
    // blink the weapon icon during the last second of the bonus weapon
    if(bonusAge>weaponBonusTime-1000 && bonusAge<weaponBonusTime){
      dirty=true;
      if(bonusAge%300<150)iconVisible=false;
    }
    if(!dirty)return;
    dirty=false;
    screenHeight=fullHeight;
    clipHeight=screenHeight;
    Frame frm=sprites[13];
    loader.drawRegion(g,sheetImage,hudX,hudY,frm.x,frm.y,frm.width,frm.height);
    if(weaponMode == 0)
    {
      frm=sprites[15];
      loader.drawRegion(g,sheetImage,weaponIconX,weaponIconY,frm.x,frm.y,frm.width,frm.height);
    }
    if(weaponMode == 2 ){
      if(iconVisible){
        frm=sprites[14];
        loader.drawRegion(g,sheetImage,bonusIconX,bonusIconY,frm.x,frm.y,frm.width,frm.height);
      }
    }
    // With healthBarMax 9, health 55 gives 55*9/100 = 4 segments. Nothing is drawn at 0 or below.
    int barWidth=health*healthBarMax/100;
    frm=sprites[16];
    if(barWidth>0)if(barWidth<=healthBarMax)for(int i=0;i!=barWidth;++i)loader.drawRegion(g,sheetImage,healthBarX+i*(frm.width+1),healthBarY,frm.x,frm.y,frm.width,frm.height);
    drawNumber(g,score,scoreX,scoreY,4);
    drawNumber(g,grenades,grenadeCountX,grenadeCountY,1);
    screenHeight=hudHeight;
    clipHeight=screenHeight;
  }

  private final void updatePlayer(){
    // delta is the ms since the last tick. Speed 22 is in 8.8 units per ms, about 22/256 px per
    // ms, or roughly 86 px/s.
    long delta=gameTime-lastTickTime;
    if(delta!=0)lastTickTime=gameTime;
    if(keyDir==1||keyDir==5||keyDir==6)playerY -= delta * aimSpeedY;
    if(keyDir==2||keyDir==7||keyDir==8)playerY += delta * aimSpeedY;
    if(keyDir==3||keyDir==7||keyDir==5)playerX -= delta * aimSpeedX;
    if(keyDir==4||keyDir==8||keyDir==6)playerX += delta * aimSpeedX;
    // Clamping in 8.8 units keeps the crosshair on screen. For example, screenWidth 176 allows
    // playerX up to 45056.
    playerX=loader.clamp(playerX,0,screenWidth<<8);
    playerY=loader.clamp(playerY,0,mapHeight<<8);
      // Each automatic burst fires two bullets. Each has its own spread of -4..3 px horizontally
      // and -7..6 px vertically around the crosshair.
      if(weaponMode== 2)
      {
          if(Math.abs((int)gameTime-lastShotTime)>shotCooldown)
          {
              lastShotTime=(int)gameTime;
              int spreadX=Math.abs(random.nextInt()%8)-4;
              int spreadY=Math.abs(random.nextInt()%14)-7;
              int shotX=(playerX>>8)+spreadX;
              int shotY=(playerY>>8)+spreadY;
              shoot(shotX,shotY,2);
              spreadX=Math.abs(random.nextInt()%8)-4;
              spreadY=Math.abs(random.nextInt()%14)-7;
              shotX=(playerX>>8)+spreadX;
              shotY=(playerY>>8)+spreadY;
              shoot(shotX,shotY,2);
          }
      }
  }

  /**
   * Centres sprite 73 on the crosshair's pixel position.
   */
  private final void drawCrosshair(Graphics g){
    Frame frm=sprites[73];
    loader.drawRegion(g,sheetImage,(playerX>>8)-(frm.width>>1),(playerY>>8)-(frm.height>>1),frm.x,frm.y,frm.width,frm.height);
  }

  /**
   * Vehicles (types 3, 4, 5) start with 80 hit points and infantry with 4. An infantry falls to
   * two pistol hits (3 each) or four automatic hits (1 each). A vehicle needs two grenades (50
   * each).
   */
  final int initialHealth(int type){
    if(type==3||type==5||type==4)return 80;
    return 4;
  }

  /**
   * Takes the first free slot. If all 12 are busy the actor is silently not spawned. The phase
   * start, last update and last shot all start now, so the first shot comes after the fire delay
   * plus this actor's 0..3999 ms jitter.
   */
  final void spawnActor(int type,int x,int lane,int direction,int shots){
    for(int i=0;i!=12;++i)
      if(actors[i*18]==0){
          // The lane is clamped so it can always index soldierYs and laneSpeeds, which both have
          // 6 entries.
          int soldierLane=loader.clamp(lane,0,soldierYs.length-1);
          actors[i*18]=type;
          actors[i*18+1]=(int)gameTime;
          actors[i*18+2]=0;
          actors[i*18+3]=direction;
          actors[i*18+4]=initialHealth(type);
          actors[i*18+5]=x;
          actors[i*18+6]=soldierLane;
          actors[i*18+13]=(int)gameTime;
          actors[i*18+14]=shots;
          actors[i*18+15]=(int)gameTime;
          actors[i*18+16]=Math.abs(random.nextInt())%4000;
          actors[i*18+17]=0;
          // A reused slot drops the box of its last actor: vehicles never set one, and infantry
          // get theirs when first drawn.
          actors[i*18+9]=0;
          actors[i*18+10]=0;
          return;
      }
  }

  /**
   * Vehicles drive left only in phase 0, at 2 units per ms (3 for type 5), and stop while firing.
   * A finished firing phase costs 25 health, or 30 for type 4.
   */
  private final void updateVehicle(int slot,int delta){
    if(this.actors[slot]!=3 && this.actors[slot]!=4 && this.actors[slot]!=5)
    {
        return;
    }
    if(this.actors[slot+2]==0){
        int speed=2;
        if(this.actors[slot]==5)
        {
            speed=3;
        }
        this.actors[slot+5]-=delta*speed;
        if(this.actors[slot+5]/255-cameraX<killDepth*2)
            this.actors[slot]=0;
        // Vehicles fire at half the infantry rate: twice fireDelay (6000 ms) plus the same
        // per-actor jitter.
        if(this.actors[slot+14]>0 && (int)gameTime-this.actors[slot+15]>fireDelay*2+this.actors[slot+16]){
            this.actors[slot+14]=this.actors[slot+14]-1;
            this.actors[slot+2]=2;
            this.actors[slot+1]=(int)gameTime;
            this.actors[slot+15]=(int)gameTime;
        }
    }
    if(this.actors[slot+2]==2 && (int)gameTime-this.actors[slot+1]>fireTime)
    {
        health -= 25;
        if(this.actors[slot]==4)
        {
            health -= 5;
        }
        this.actors[slot+2]=0;
        this.actors[slot+1]=(int)gameTime;
    }
    if(this.actors[slot+2]==3)
    {
        // A dying vehicle stays for wreckTime (2500 ms), shedding random smoke inside its body
        // frame, and then its slot is freed.
        if((int)gameTime-this.actors[slot+1]>wreckTime)
        {
            this.actors[slot]=0;
            this.actors[slot+1]=(int)gameTime;
        }
        if(Math.abs(random.nextInt())%3==1){
          Frame body=atlas.frames[14];
          if(this.actors[slot]==4)
          {
              body=atlas.frames[39];
          }
          if(this.actors[slot]==5)
          {
              body=atlas.frames[19];
          }
          int smokeX=Math.abs(random.nextInt())%body.width;
          int smokeY=Math.abs(random.nextInt())%body.height;
          addEffect(smokeX+this.actors[slot+7], smokeY+this.actors[slot+8], 12);
        }
    }
  }

  /**
   * delta is the game ms since this actor's last update. An actor already updated at this gameTime
   * is skipped. Vehicles take their own path and skip the infantry logic.
   */
  final void updateActors(){
    for(int i=0;i!=12;++i)
    {
      int slot=18*i;
      int type;
      int delta;
      if((type=actors[slot])!=0 && (delta=(int)gameTime-actors[slot+13])>0)
      {
          actors[slot+13]=(int)gameTime;
          if(type==4 || type==3 || type==5)
          {
              updateVehicle(slot,delta);
              continue;
          }
          if(actors[slot+2]==0)
          {
            // Infantry speed comes from the lane, through laneSpeeds, so nearer (higher) lanes
            // move faster. Delta is in ms and x is 8.8 fixed point: lane 0 at speed 2 moves 2*16 =
            // 32 units, about 1/8 px, in 16 ms.
            int speed=laneSpeeds[actors[slot+6]];
            if(actors[slot+3]==10)actors[slot+5]-=delta*speed;
            if(actors[slot+3]==11)actors[slot+5]+=delta*speed;
            if(actors[slot+3] == 10 && actors[slot+5]/255-cameraX<killDepth)actors[slot]=0;
            if(actors[slot+3] == 11 && actors[slot+5]/255-cameraX>escapeDepth)actors[slot]=0;
            // Infantry open fire after fireDelay plus this actor's own 0..3999 ms jitter, and
            // only while shots remain. Phase 2 is the firing phase.
            if(actors[slot+14]>0 && (int)gameTime-actors[slot+15]>fireDelay+actors[slot+16]){
                actors[slot+14]=actors[slot+14]-1;
                actors[slot+2]=2;
                actors[slot+1]=(int)gameTime;
                actors[slot+15]=(int)gameTime;
            }
          }
          // Damage is applied when the firing phase ends (fireTime, 1500 ms), not when it
          // starts. This leaves the player that window to kill the shooter.
          if(actors[slot+2]==2 && (int)gameTime-actors[slot+1]>fireTime)
          {
              health-=10;
              actors[slot+2]=0;
              actors[slot+1]=(int)gameTime;
          }
          if(actors[slot+2]==3)
          {
            int dyingTime=(int)gameTime-actors[slot+1];
            // The bonus is dropped exactly once, halfway through the dying phase (deathTime>>1 =
            // 750 ms). Field 17 guards against a second drop.
            if(actors[slot+17]==0 && dyingTime>deathTime>>1){
              actors[slot+17]=1;
              dropBonus(actors[slot+5]+(actors[slot+9]<<7),actors[slot+8]+actors[slot+10]*2/3);
            }
            if(dyingTime>deathTime)
            {
              // Score is credited when the dying phase ends, not when the killing shot lands.
              score+=5;
              dirty=true;
              actors[slot]=0;
              actors[slot+1]=(int)gameTime;
            }
          }
      }
    }
  }

  /**
   * Returns the soldier frame for an actor's kind, phase and direction, or 0 when no sequence
   * applies. Walk and fire loop with aliveTime%duration. The dying sequence uses aliveTime
   * directly, clamped, so it stops on its last entry. Example for walk cycle 1 (600 ms, 6
   * entries): aliveTime 1400 gives 200*5/600 = 1, which is frame 1.
   */
  private final int pickFrame(int aliveTime,int phase,int direction,int kind){
    int frame=0;
    int[]frames=null;
    int duration=1;
    if(kind==1)
    {
      if(phase==0){
        if(direction==10){frames=walkLeftFrames1;duration=walkLeftTime1;}
        if(direction==11){frames=walkRightFrames1;duration=walkRightTime1;}
      }
      if(phase==2){frames=fireFrames1;duration=fireTime;}
      if(phase==3){frames=dyingFrames1;duration=deathTime;}
    }
    if(kind==2)
    {
      if(phase==0){
        if(direction==10){frames=walkLeftFrames2;duration=walkLeftTime2;}
        if(direction==11){frames=walkRightFrames2;duration=walkRightTime2;}
      }
      if(phase==2){frames=fireFrames2;duration=fireTime;}
      if(phase==3){frames=dyingFrames2;duration=deathTime;}
    }
    if(frames!=null){
      int idx;
      if(phase!=3)idx=aliveTime%duration*(frames.length-1)/duration;else idx=aliveTime*(frames.length-1)/duration;
      frame=frames[loader.clamp(idx,0,frames.length-1)];
    }
    return frame;
  }

  /**
   * Example: time 500 gives 500*16/1500 = 5, and entry 5 is -1, so no flash is drawn.
   */
  private final void drawFlash(int x,int y,int time,Graphics g){
    // The flash sequence loops every fireTime ms. Entries of -1 are gaps where nothing is
    // drawn, which makes the flash flicker.
    int idx=time%fireTime*(flashFrames.length-1)/fireTime;
    idx=loader.clamp(idx,0,flashFrames.length-1);
    int spriteIndex=flashFrames[idx];
      if(spriteIndex != -1)
      {
          Frame frm=sprites[spriteIndex];
          loader.drawRegion(g,sheetImage,x,y,frm.x,frm.y,frm.width,frm.height);
      }
  }

/**
 * Draws types 3, 4 and 5 from the level's atlas frames, with the body bottom on the lane y (type 5
 * on bottomY). A dying vehicle blinks, hidden for half of every 300 ms. The body's screen corner
 * is stored in fields 7 and 8 for shoot() and for the wreck smoke in updateVehicle.
 */
private final void drawVehicle(Graphics g,int slot){
  if(actors[slot]==3){
    if(actors[slot+2]==3&&(int)gameTime%300>150)return;
    int x=(actors[slot+5]>>8)-cameraX;
    int ground=soldierYs[actors[slot+6]];
    Frame body=atlas.frames[14];
    int y=ground-body.height;
    loader.drawRegion(g,atlas.atlas,x,y,body.x,body.y,body.width,body.height);
    actors[slot+7]=x;
    actors[slot+8]=y;
    if(actors[slot+2]==2){
      Frame gun=atlas.frames[16];
      loader.drawRegion(g,atlas.atlas,x+muzzleX,y+muzzleY,gun.x,gun.y,gun.width,gun.height);
      drawFlash(x+muzzleX+flashDx,y+muzzleY+flashDy,(int)gameTime,g);
    }else{
      Frame gun=atlas.frames[15];
      loader.drawRegion(g,atlas.atlas,x+soldierDx,y+soldierDy,gun.x,gun.y,gun.width,gun.height);
    }
  }
  if(actors[slot]==4){
    if(actors[slot+2]==3&&(int)gameTime%300>150)return;
    int x=(actors[slot+5]>>8)-cameraX;
    int ground=soldierYs[actors[slot+6]];
    Frame body=atlas.frames[39];
    int y=ground-body.height;
    loader.drawRegion(g,atlas.atlas,x,y,body.x,body.y,body.width,body.height);
    actors[slot+7]=x;
    actors[slot+8]=y;
    if(actors[slot+2]==2){
      Frame gun=atlas.frames[37];
      loader.drawRegion(g,atlas.atlas,x+shotDx,y+shotDy,gun.x,gun.y,gun.width,gun.height);
      drawFlash(x+shotDx+shotBarDx,y+shotDy+shotBarDy,(int)gameTime,g);
      // The four barrel flashes of type 4 run with time shifts of 0, 350, 240 and 160 ms, so they
      // flicker out of step.
      drawFlash(x+shotDx+fireOffsetX1,y+shotDy+shotBarDy,(int)gameTime+350,g);
      drawFlash(x+shotDx+fireOffsetX2,y+shotDy+shotBarDy,(int)gameTime+240,g);
      drawFlash(x+shotDx+fireOffsetX3,y+shotDy+shotBarDy,(int)gameTime+160,g);
    }else{
      Frame gun=atlas.frames[38];
      loader.drawRegion(g,atlas.atlas,x+enemyDx,y+enemyDy,gun.x,gun.y,gun.width,gun.height);
    }
  }
  if(actors[slot]==5){
    if(actors[slot+2]==3&&(int)gameTime%300>150)return;
    int x=(actors[slot+5]>>8)-cameraX;
    int ground=bottomY;
    Frame body=atlas.frames[19];
    int y=ground-body.height;
    loader.drawRegion(g,atlas.atlas,x,y,body.x,body.y,body.width,body.height);
    actors[slot+7]=x;
    actors[slot+8]=y;
    if(actors[slot+2]==2){
      Frame gun=atlas.frames[21];
      loader.drawRegion(g,atlas.atlas,x+tankDx,y+tankDy,gun.x,gun.y,gun.width,gun.height);
      drawFlash(x+tankDx+tankFlashDx,y+tankDy+tankFlashDy,(int)gameTime,g);
      return;
    }
    Frame gun=atlas.frames[20];
    loader.drawRegion(g,atlas.atlas,x+bossDx,y+bossDy,gun.x,gun.y,gun.width,gun.height);
  }
}

  /**
   * Uses the soldier frame set chosen by startLevel. aliveCount is rebuilt here each frame. The
   * box written into fields 7 to 10 is what shoot() tests bullets against, so hits follow the last
   * drawn frame. A skipped -1 frame leaves the previous box in place.
   */
  private final void drawActors(Graphics g){
    Frame frames[]=soldierFrames;
    int now=(int)gameTime;
    aliveCount=0;
    // draw lane by lane so that nearer actors cover farther ones
    for(int lane=0;lane!=soldierYs.length-1;++lane){
      for(int j=0;j!=12;++j){
        int pos=j*18;
        int type=actors[pos];
        if(type==0 || lane!=actors[pos+6])continue;
          aliveCount++;
          int aliveTime=now-actors[pos+1];
          Image sheet=soldierImage;
          if(type==3 || type==5 || type==4)
          {
              drawVehicle(g,pos);
              continue;
          }
          if(type!=1 && type!=2)continue;
          int frameIndex=pickFrame(aliveTime,actors[pos+2],actors[pos+3],type);
        if(frameIndex==-1)continue;
        Frame frm=frames[frameIndex];
        int x=(actors[pos+5]>>8)-cameraX;
        int y=soldierYs[actors[pos+6]];
        loader.drawRegion(g,sheet,x,y,frm.x,frm.y,frm.width,frm.height);
        actors[pos+7]=x;
        actors[pos+8]=y;
        actors[pos+9]=frm.width;
        actors[pos+10]=frm.height;
        if(actors[pos+2]==2 ){
          int flashX=bulletOffsetX;
          int flashY=bulletOffsetY;
          if(type==2)
          {
              flashX=grenadeOffsetX;
              flashY=grenadeOffsetY;
          }
          drawFlash(x+flashX,y+flashY,aliveTime,g);
        }
      }
    }
  }

    /**
     * Counts every occupied slot, vehicles included, against the level cap, and adds at most one
     * infantry per call. Lanes 0..length-2 are used. Lanes from length/2 up (3 and 4 with six
     * entries) get kind 1 and the rest kind 2. Values 6..9 of a 0..9 roll, 40% of them, make it
     * walk right.
     */
    public final void spawnEnemies()
    {
        int count=0;
        for(int i=0;i!=12;++i)
        {
            if(actors[i*18]!=0)
                ++count;
        }
        int levelConfig[]=levelTable[levelIndex];
        if(levelConfig[0]>count)
        {
            int lane=Math.abs(random.nextInt())%(soldierYs.length-1);
            int kind=2;
            if(lane>=soldierYs.length/2)
            {
                kind=1;
            }
            int direction=10;
            if (Math.abs(random.nextInt())%10>5) 
            {
                direction=11;
            }
            int shots=0;
            if(Math.abs(random.nextInt())%100<levelConfig[2])
            {
                shots=levelConfig[1];
            }
            int startX;
            if(direction==11)
            {
                startX=cameraX+killDepth;
            }
            else
            {
                startX=cameraX+escapeDepth;
            }
            spawnActor(kind,startX<<8,lane,direction,shots);
        }
        int sinceStart=(int)gameTime-(int) levelStartTime;
        int sinceLast=Math.abs((int)gameTime-lastVehicleTime);
        // Vehicles always come from the right on lane 4 with 2 shots. lastVehicleTime is updated
        // even when no slot is free.
        if(sinceStart>levelConfig[3] && sinceLast>levelConfig[4])
        {
            lastVehicleTime=(int)gameTime;
            int startX=cameraX+escapeDepth;
            spawnActor(vehicleType(),startX<<8,4,0,2);
        }
    }

  /**
   * kind 0 is a pistol shot, 1 a grenade and 2 an automatic bullet. Dying actors are ignored. A
   * bullet stops at the first slot in order whose box contains the point, which also skips the
   * pickup and impact checks. A grenade tests every actor against its blast box and then leaves an
   * explosion.
   */
  private final void shoot(int x,int y,int kind){
    Frame hitBox=new Frame();
    Frame blast=new Frame();
    blast.x=x-blastRadius;
    blast.y=y-blastRadius;
    blast.width=blastRadius<<1;
    blast.height=blastRadius<<1;
    for(int i=0;i!=12;++i)
      if(actors[i*18]!=0&&actors[i*18+2]!= 3){
        if(kind==0||kind==2){
          hitBox.x=actors[i*18+7];
          hitBox.y=actors[i*18+8];
          hitBox.width=actors[i*18+9];
          hitBox.height=actors[i*18+10];
          if(hitBox.contains(x,y)){
            actors[i*18+4]=actors[i*18+4]-1;
            if(kind==0)actors[i*18+4]=actors[i*18+4]-2;
            if(actors[i*18+4]<=0){
              actors[i*18+2]= 3;
              actors[i*18+1]=(int)gameTime;
            }
            addEffect(x,y,11);
            return;
          }
        }
        if(kind==1){
          hitBox.x=actors[i*18+7];
          hitBox.y=actors[i*18+8];
          hitBox.width=actors[i*18+9];
          hitBox.height=actors[i*18+10];
          // Any infantry touched by the grenade's 34x34 box, blastRadius each way, dies at
          // once.
          if(hitBox.intersects(blast)){
            actors[i*18+2]= 3;
            actors[i*18+1]=(int)gameTime;
            addEffect(x,y,11);
          }
        }
      }
    Frame gunBox=new Frame();
    Frame bodyBox=new Frame();
    for(int i=0;i!=12;++i)
      if(actors[i*18]!=0&&actors[i*18+2]!= 3){
        if(actors[i*18]==3){
          Frame gun= atlas.frames[15];
          Frame body= atlas.frames[14];
          gunBox.set(0,0,gun.width,gun.height);
          bodyBox.set(0,0,body.width,body.height);
          bodyBox.translate(actors[i*18+7],actors[i*18+8]);
          gunBox.translate(actors[i*18+7]+soldierDx,actors[i*18+8]+soldierDy);
          // Bullets take 1 point from any vehicle, pistol included. A hit returns before the
          // pickup check.
          if((kind==0||kind==2)&&(gunBox.contains(x,y)||bodyBox.contains(x,y))){
            actors[i*18+4]=actors[i*18+4]-1;
            if(actors[i*18+4]<=0){
              actors[i*18+2]= 3;
              actors[i*18+1]=(int)gameTime;
            }
            return;
          }
          if(kind==1&&(gunBox.intersects(blast)||bodyBox.intersects(blast))){
            actors[i*18+4]=actors[i*18+4]-50;
            if(actors[i*18+4]<=0){
              actors[i*18+2]= 3;
              actors[i*18+1]=(int)gameTime;
            }
          }
        }
        if(actors[i*18]==4){
          Frame gun= atlas.frames[37];
          Frame body= atlas.frames[39];
          gunBox.set(0,0,gun.width,gun.height);
          bodyBox.set(0,0,body.width,body.height);
          bodyBox.translate(actors[i*18+7],actors[i*18+8]);
          gunBox.translate(actors[i*18+7]+enemyDx,actors[i*18+8]+enemyDy);
          if((kind==0||kind==2)&&(gunBox.contains(x,y)||bodyBox.contains(x,y))){
            actors[i*18+4]=actors[i*18+4]-1;
            if(actors[i*18+4]<=0){
              actors[i*18+2]= 3;
              actors[i*18+1]=(int)gameTime;
            }
            return;
          }
          if(kind==1&&(gunBox.intersects(blast)||bodyBox.intersects(blast))){
            actors[i*18+4]=actors[i*18+4]-50;
            if(actors[i*18+4]<=0){
              actors[i*18+2]= 3;
              actors[i*18+1]=(int)gameTime;
            }
          }
        }
        if(actors[i*18]==5){
          Frame gun= atlas.frames[20];
          Frame body= atlas.frames[19];
          gunBox.set(0,0,gun.width,gun.height);
          bodyBox.set(0,0,body.width,body.height);
          bodyBox.translate(actors[i*18+7],actors[i*18+8]);
          gunBox.translate(actors[i*18+7]+bossDx,actors[i*18+8]+bossDy);
          if((kind==0||kind==2)&&(gunBox.contains(x,y)||bodyBox.contains(x,y))){
            actors[i*18+4]=actors[i*18+4]-1;
            if(actors[i*18+4]<=0){
              actors[i*18+2]= 3;
              actors[i*18+1]=(int)gameTime;
            }
            return;
          }
          if(kind==1&&(gunBox.intersects(blast)||bodyBox.intersects(blast))){
            actors[i*18+4]=actors[i*18+4]-50;
            if(actors[i*18+4]<=0){
              actors[i*18+2]= 3;
              actors[i*18+1]=(int)gameTime;
            }
          }
        }
      }
    if(kind==1)addEffect(x,y,12);
  // Pickups become collectable 700 ms after they appear, once they have been drawn at least once
  // to get a box. Any shot kind collects them, and collecting one ends the shot.
  for(int i=0;i!=4;++i)
  {
    int bonus=pickups[i*8];
    if(bonus!=0 && (int)gameTime-pickups[i*8+1]>=700)
    {
        hitBox.x=pickups[i*8+4];
        hitBox.y=pickups[i*8+5];
        hitBox.width=pickups[i*8+6];
        hitBox.height=pickups[i*8+7];
        if(hitBox.contains(x,y))
        {
            if(bonus==2)
            {
                grenades++;
                grenades=loader.clamp(grenades,0,9);
                this.hitLabel=bonusGrenadeText;
            }
            if(bonus==3){
                bonusWeaponTime=(int)gameTime;
                weaponMode=2;
                hitLabel=bonusWeaponText;
            }
            if(bonus==1){
                health+=20;
                health=loader.clamp(health,0,100);
                hitLabel=bonusHealthText;
            }
            dirty=true;
            bonusPickTime=gameTime;
            hitX=x;
            hitY=y;
            pickups[i*8]=0;
            return;
        }
    }
  }
  // A miss below minShotY leaves a ground-impact effect, at most one every impactInterval ms.
  if((kind==0||kind==2)&&y>minShotY&&Math.abs(gameTime-lastImpactTime)>impactInterval){
      lastImpactTime=gameTime;
      addEffect(x,y,13);
  }
}

  /**
   * Fills the highest free slot. When all 12 are busy the effect is dropped.
   */
  private final void addEffect(int x,int y,int type){
    for(int i=11;i>=0;--i)
    if(effects[i*4]==10){
      effects[i*4]=type;
      effects[i*4+1]=(int)gameTime;
      effects[i*4+2]=x;
      effects[i*4+3]=y;
      return;
    }
  }

    /**
     * Each effect is centred on its point and picks a frame from its age. It is freed once the age
     * passes its duration, so it plays once. Example: a hit effect (300 ms, 4 entries) at age 150
     * shows entry 150*3/300 = 1, which is sprite 11.
     */
    private final void drawEffects(Graphics g)
    {
        for(int i=11;i>=0;--i)
        {
            int type=effects[i*4];
            if(type!=10)
            {
                int age=(int)gameTime-effects[i*4+1];
                int[] frameSequence=null;
                int duration=1;
                if(type==11)
                {
                    frameSequence=hitFrames;
                    duration=hitFrameTime;
                }
                if(type==12)
                {
                    frameSequence=explosionFrames;
                    duration=explosionFrameTime;
                }
                if(type==13)
                {
                    frameSequence=impactFrames;
                    duration=impactFrameTime;
                }
                int idx=age % duration*(frameSequence.length-1)/duration;
                int spriteIndex=frameSequence[loader.clamp(idx,0,frameSequence.length-1)];
                Frame sprite=sprites[spriteIndex];
                loader.drawRegion(g,sheetImage, effects[i*4+2]-(sprite.width>>1),effects[i*4+3]-(sprite.height>>1),sprite.x,sprite.y,sprite.width,sprite.height);
                if(age>duration)
                {
                    effects[i*4]=10;
                }
            }
        }
    }

  /**
   * For its first 600 ms a pickup rises and falls by up to 15 px. x is stored in 8.8 and y in
   * pixels. The drawn box is saved in fields 4 to 7 for shoot(). After 5000 ms, or once above y
   * -30, the slot is freed.
   */
  private final void drawPickups(Graphics g){
      Frame sprite=null;
    for(int i=3;i>=0;--i){
      int type=pickups[i*8];
      if(type!=0){
        int age=(int)gameTime-pickups[i*8+1];
        if(type==1)sprite=sprites[72];
        if(type==2)sprite=sprites[71];
        if(type==3)sprite=sprites[70];
        int bounce=0;
        if(age<600){
          int angle=age*180/600;
          bounce=15*sineTable[angle*2+1]>>12;
        }
        int dx=(pickups[i*8+2]>>8)-cameraX;
        int dy=pickups[i*8+3]-bounce;
        boolean visible=true;
        // blink during the last second before the pickup disappears
        if(age+1000>5000 && age%300<150)
            visible=false;
        if(visible)loader.drawRegion(g,sheetImage,dx-(sprite.width>>1),dy-(sprite.height>>1),sprite.x,sprite.y,sprite.width,sprite.height);
        pickups[i*8+4]=dx-(sprite.width>>1);
        pickups[i*8+5]=dy-(sprite.height>>1);
        pickups[i*8+6]=sprite.width;
        pickups[i*8+7]=sprite.height;
        if(dy<-30 || age>5000)pickups[i*8]=0;
      }
    }
  }

  /**
   * Picks one of three pickup kinds with equal odds: 1 restores 20 health, 2 adds a grenade and 3
   * gives the automatic weapon.
   */
  private final void dropBonus(int x,int y){
    int choice=Math.abs(random.nextInt())%3;
    if(choice==0)spawnPickup(x,y,1);
    if(choice == 1)
    {
        spawnPickup(x,y,2);
    }
    if(choice==2)spawnPickup(x,y,3);
  }

  /**
   * Fills the highest free slot of four. If none is free the drop is lost.
   */
  private final void spawnPickup(int x,int y,int type){
    for(int i=3;i>=0;--i)if(pickups[i*8]==0){
      pickups[i*8]=type;
      pickups[i*8+1]=(int)gameTime;
      pickups[i*8+2]=x;
      pickups[i*8+3]=y;
      return;
    }
  }

  /**
   * Left-pads with the zero glyph up to minDigits. Example: score 37 with 4 digits draws 0, 0, 3,
   * 7. Each ASCII digit code from 48 to 57 maps to its sprite: 48 ('0') to 26 and 49..57 to
   * 17..25. Glyphs advance by their width plus 1 px.
   */
  private final void drawNumber(Graphics g,int value,int x,int y,int minDigits){
      int drawX=x;
      String string=Integer.toString(value);
      byte[]digits=string.getBytes();
      int pad=minDigits-digits.length;
      Frame frm=new Frame();
      if(pad>0){
          frm=sprites[26];
          for(int i=0;i!=pad;++i){
            g.setClip(drawX,y,frm.width,frm.height);
            // The clip limits drawing to one glyph. Offsetting the whole sheet by the frame origin
            // puts that glyph at drawX.
            g.drawImage(sheetImage,drawX-frm.x,y-frm.y,Graphics.TOP|Graphics.LEFT);
            drawX+=frm.width+1;
          }
      }
    for(int i=0;i!=digits.length;++i){
      switch(digits[i]){
        case 48:frm=sprites[26];break;
        case 49:frm=sprites[17];break;
        case 50:frm=sprites[18];break;
        case 51:frm=sprites[19];break;
        case 52:frm=sprites[20];break;
        case 53:frm=sprites[21];break;
        case 54:frm=sprites[22];break;
        case 55:frm=sprites[23];break;
        case 56:frm=sprites[24];break;
        case 57:frm=sprites[25];break;
      }
      g.setClip(drawX,y,frm.width,frm.height);
      g.drawImage(sheetImage,drawX-frm.x,y-frm.y,Graphics.TOP|Graphics.LEFT);
      drawX+=frm.width+1;
    }
  }

    /**
     * The vehicle type follows the level's map. The == tests rely on mapName returning the same
     * literal objects.
     */
    private final int vehicleType()
    {
        String mapName=mapName(levelIndex);
        if(mapName=="/map1.map")
        {
            return 3;
        }
        if(mapName=="/map2.map")
        {
            return 4;
        }
        if(mapName=="/map3.map")
        {
            return 5;
        }
        return 5;
    }

    /**
     * Draws the level-done message centred in a black box with a red double border, sized the same
     * way as the level-number banner.
     */
    private final void drawLevelDone(Graphics g)
    {
        String text=labelLevelDone;
        int width=loader.textWidth(text);
        int boxX=(screenWidth-width>>1)-6;
        int boxY=(screenHeight-lineHeight>>1)-6;
        int boxW=width+12;
        int boxH=lineHeight+12;
        g.setColor(0,0,0);
        g.fillRect(boxX,boxY,boxW,boxH);
        g.setColor(255,0,0);
        g.drawRect(boxX, boxY, boxW, boxH);
        g.drawRect(boxX+2,boxY+2,boxW-4,boxH-4);
        loader.drawText(g,sheetImage,boxX+6,boxY+6,sprites,text);
    }
}
