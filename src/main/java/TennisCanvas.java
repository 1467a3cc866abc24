/*
 * Runs a tennis match against a computer opponent on a full-screen canvas, together with splash
 * and loading screens, a language menu, a title screen that shows a saved prize total, and a
 * scrollable help box that appears while paused. The constructor starts a game thread running
 * run(). Once more than 80 ms have passed since the last tick, that thread reads the key bitmask
 * filled by keyPressed and keyReleased, advances the state machine held in stateVars[0], and moves
 * the ball and both players in 8.8 fixed point. It then calls repaint and spins until paintScene
 * clears repaintPending. paintScene draws from the same shared arrays, choosing a screen by
 * stateVars[0]*2+stateVars[1] and drawing at doubled coordinates shifted 20 pixels down. Sound
 * settings and prize money are kept in a single record-store record through loadRecord and
 * saveRecord, and every sound goes through one shared static MIDI player.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The same object is both the drawing surface and the Runnable game loop, so the fields below are
 * shared by the paint thread and the game thread. The two threads coordinate through the
 * repaintPending handshake, the readLock/writeLock pair and the synchronized paintScene.
 */
public final class TennisCanvas extends FullCanvas
        implements Runnable
{
    /**
     * Slot 0 holds the time of the last game tick; setting it 400 ms into the future holds the
     * next tick back. Slot 1 is the current time read in run, slot 2 counts ticks, and slot 3
     * records when a throttled key action last fired.
     */
    private long[] timers;
    /**
     * While stateVars[2] is nonzero, the title screen draws this text in place of the money line.
     */
    private String scoreText;
    /**
     * Perspective-projected x of the player, the opponent and the ball, each computed as x +
     * x*depth/128. For example, x 20 at depth 90 gives 20 + 1800/128 = 34.
     */
    private int[] screenPos;
    /**
     * Slot 0 is the y of the sliding banner used while stateVars[3] is 1. Slots 1 and 2 are the
     * opponent's target x and depth in whole units, set by predictLanding or setupShot.
     */
    private int[] targetPos;
    /**
     * Ball state in 8.8 fixed point. Slots 0, 1 and 2 are x, height and depth, where a negative
     * height means above the ground; slots 3, 4 and 5 are the change added to each per tick. For
     * example, x 20 is stored as 5120.
     */
    private int[] velocity;
    /**
     * Slots 0 and 1 are the player's and the opponent's points in the current game. Slots 2 and 3
     * are games won, and the first side to reach 2 ends the match. Slot 4 records who won the
     * finished game: 1 for the player, 2 for the opponent, 0 for none yet.
     */
    private byte[] scoreCounts;
    /**
     * Holds whole-unit positions for all actors. Slots 0 and 1 are player x and depth, slots 2 and
     * 3 are opponent x and depth, and slots 4, 5 and 6 are ball x, height and depth. Slot 7 is the
     * player's step counter for walk frames, slots 8 and 9 are the opponent's largest step per
     * tick in x and in depth, and slot 17 is the opponent sprite chosen each frame.
     */
    private int[] ballPos;
    /**
     * The game loop runs while this is true; clearing it ends run() after the current tick.
     */
    private boolean running;
    /**
     * run sets this before calling repaint and then spins until paintScene, or paint on an error,
     * clears it, so each tick produces exactly one drawn frame.
     */
    private boolean repaintPending;
    /**
     * When true, the title state draws a single blinking line of text instead of the full title
     * screen.
     */
    private boolean overlayShown;
    private boolean loading;
    /**
     * While true, match play is frozen and paintScene draws the help box over the court.
     */
    public boolean paused;
    /**
     * Saved as bit 0 of the record's flag byte and kept equal to soundEnabled.
     */
    private boolean musicFlag;
    /**
     * Saved as bit 1 of the flag byte. It also decides whether setPendingState and the end of each
     * tick exchange a state code through shotData.
     */
    private boolean saveEnabled;
    /**
     * readLock and writeLock are spin flags. Each side waits while the other side's flag is set
     * before touching shotData[2].
     */
    private boolean readLock;
    private boolean writeLock;
    /**
     * Direction in which the opponent paces along the baseline before its serve; true means x is
     * decreasing.
     */
    private boolean opponentMovingLeft;
    /**
     * Cleared at the start of each court frame and set by drawBall, so the layered draw calls in
     * paintScene draw the ball only once per frame.
     */
    private boolean ballDrawn;
    /**
     * Chooses the player's sprite direction and the side of the player from which a hit is taken.
     */
    private boolean facingLeft;
    /**
     * Flipped on every point by resetPositions. It picks the half of the baseline the server
     * stands on and the x limits used while serving.
     */
    private boolean serveRight;
    /**
     * When true, loading sub-state 1 draws a text message instead of the progress bar.
     */
    private boolean noData;
    /**
     * Set when the player's power charged as the ball approached. It lets a plain movement tick in
     * shotType 0 fall through into a swing.
     */
    private boolean hitFlag;
    /**
     * Gates the jingles played when a match starts and ends.
     */
    private boolean sfxEnabled;
    public String pauseLabel;
    /**
     * When true, arrow directions are read through getGameAction and the fire and soft keys by the
     * codes 20, 21 and 22 or their negatives. When false, the raw FullCanvas codes -1 to -7 are
     * used. It also turns off the power drain in shotType 0.
     */
    private static boolean gameActionMode;
    private static boolean fullScreenSet;
    /**
     * Count of frames on which the first splash logo has been drawn. ttSplashTicks counts the same
     * for the second logo.
     */
    private static int splashTicks;
    private static int ttSplashTicks;
    private long startTime;
    /**
     * The Graphics of the paint in progress. All drawing helpers write through it, so they are
     * meaningful only while paintScene is running.
     */
    private Graphics gfx;
    private Font font;
    /**
     * Images indexed by their slot in imageNames. They are filled at loading step 4, or one at a
     * time by drawSpriteAt when first drawn.
     */
    private Image[] sprites;
    /**
     * Starts at 0. Fire moves it to 1 (charging); a direction key while at 1 moves it to 2; fire
     * again from any nonzero value returns it to 0 and sets holdMode.
     */
    public int serveState;
    /**
     * The 0 key toggles between 0 and 1, and a direction key while at 1 moves it to 2. Any value
     * of 1 or more makes the next swing shotType 2.
     */
    public int aimState;
    /**
     * Time of the last help-box scroll step, used to allow at most one step per 150 ms.
     */
    public long lastScrollTime;
    /**
     * Set when fire is pressed a second time. In serve phases 7 and 8 it ends the power charge at
     * once.
     */
    public boolean holdMode;
    public String version;
    public tennis midlet;
    public static FullCanvas fullCanvas;
    public boolean ballServed;
    /**
     * When set, the next match tick that comes more than 500 ms after timers[3] takes the pause
     * branch. That branch leaves paused as it is and only refreshes the label.
     */
    public boolean pauseRequested;
    /**
     * Filled with 317 values read one byte each from the header resource. Entries from 84 upward
     * hold (x, offset) pairs used by drawGlyphAt; the offsets point at three-entry dot patterns.
     */
    private short[] glyphData;
    /**
     * Slot 0 is the main state: 0 loading, 1 title, 2 match, 108 locale check, 109 language menu.
     * Slot 1 is a sub-state added to slot0*2 to pick the screen, slot 2 is a title countdown, slot
     * 3 is the match overlay phase, slot 4 is that phase's countdown, slot 5 is a blink counter,
     * slot 6 is the opponent's serve delay, and slot 7 is the loading step.
     */
    private int[] stateVars;
    /**
     * Slot 0 is swing power from 0 to 15. Slot 1 is the kind of the player's last shot, where 9
     * means a serve. Slot 2 is the player's animation or serve phase, with 6 and above being serve
     * phases. Slot 3 counts the swing frames left, slot 4 the ticks since the opponent last moved,
     * and slot 5 the bounces since the last hit. Slot 6 is 0 for a live ball, 1 after landing out
     * on the first bounce, and 2 after a second bounce.
     */
    private int[] playerVars;
    /**
     * Slot 0 is the opponent level, 0 to 2, which also picks the opponent's sprites and the prize
     * bonus. Slot 2 is a pending state code, or Byte.MAX_VALUE when nothing is pending. Slot 1
     * receives that code when run hands it over.
     */
    private byte[] shotData;
    public static int frameCounter;
    /**
     * Bits for keys currently held. 0 to 9 map to 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80,
     * 0x100 and 0x200; star is 0x400 and pound 0x800; up, left, right and down are 0x1000, 0x2000,
     * 0x4000 and 0x8000; fire is 0x10000 and the two soft keys are 0x20000 and 0x40000. Combined
     * masks such as 0x2010 test for 4 or left.
     */
    public static int keyFlags;
    /**
     * Recomputed from keyFlags at the start of every tick and read by the state handlers and the
     * help-box scroll.
     */
    public static int pressedKeys;
    public static int prevKeys;
    /**
     * A shared counter. It holds the tick count from countStepsToPlayer, serves as the loop index
     * in resetPositions, and is the count drawn as the bar in loading sub-state 1.
     */
    public static int stepCount;
    /**
     * Saved prize total, capped at 65535. The title screen draws it with four zeros appended.
     */
    public static int money;
    /**
     * Flag byte read from the record: bit 0 is music, bit 1 enables saving.
     */
    public static int savedFlags;
    public static int highlighted;
    /**
     * Language menu cursor, 0 for Portuguese and 1 for Spanish. It is copied into language when
     * the choice is confirmed.
     */
    public static int menuSelection;
    /**
     * Read once in the constructor. Only the help box and the language menu lay out from these two
     * values; the other screens draw to a fixed 240 by 320 area.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Index 0 is the loading text, 1 the title's exit label, 2 the sound label prefix, 3 the
     * heading above the money line, 4 the in-match right label, and 5 the pause label. esTexts
     * keeps the same order.
     */
    public static String[] ptTexts;
    public static String[] esTexts;
    /**
     * 0 selects Portuguese and 1 selects Spanish. It indexes helpTexts and decides between the pt
     * and es tables.
     */
    public static int language;
    public static FontImage textRenderer;

    public static int lastGameAction;
    /**
     * Slot i is loaded from "/" followed by imageNames[i]. drawSprite maps sprite numbers above 25
     * down by 16, so sprite 52 draws slot 36.
     */
    private String[] imageNames;
    /**
     * Percentage shown on the loading bar, kept at 100 or below.
     */
    public static int loadPercent;
    public Image logo;
    /**
     * When true, paintScene draws the help box's top, bottom, height and right values in a red
     * corner panel.
     */
    public boolean debugMode;
    public String[] helpTexts;
    /**
     * Rebuilt by layoutHelpBox on every paused frame, from helpTexts[language] wrapped to the box
     * width.
     */
    public String[] helpLines;
    public int helpY;
    public int helpScroll;
    public int helpVisibleLines;
    /**
     * The box* values, lineGap and the margins are recomputed by layoutHelpBox from the screen
     * height before each help-box draw.
     */
    public int boxTop;
    public int boxBottom;
    public int boxLeft;
    public int boxRight;
    public int boxHeight;
    public int boxWidth;
    public int lineGap;
    public int marginX;
    public int marginY;
    /**
     * Maps a sprite number to its slot in imageNames; initImageIndex fills it with 0 to 45 in
     * order.
     */
    public short[] imageIndex;
    /**
     * The single MIDI player shared by every sound. playMusic replaces it and stopMusic stops it.
     */
    public static Player midiPlayer;
    public static int currentSound;
    /**
     * Master sound switch. It is toggled from the title screen and saved through musicFlag.
     */
    public static boolean soundEnabled;

    /**
     * Sets the static defaults once per class load: the localized text tables, no sound playing
     * (-1), sound on, and the splash counters at zero.
     */
    static
    {
        highlighted = 0;
        language = 0;
        menuSelection = 0;
        screenWidth = 0;
        screenHeight = 0;
        ptTexts = (new String[] {
            "Carregando...", "Sair", "Som: ", "Premia\u00e7\u00e3o Total", "T\u00edtulo", "Pausa"
        });
        esTexts = (new String[] {
            "Cargando...", "Salir", "Sonido: ", "Premio Total", "T\u00edtulo", "Pausa"
        });
        textRenderer = null;
        gameActionMode = false;
        fullScreenSet = true;
        splashTicks = 0;
        ttSplashTicks = 0;
        lastGameAction = 0;
        loadPercent = 0;
        currentSound = -1;
        soundEnabled = true;
    }

    /**
     * Allocates the fixed-size state arrays, applies saved settings, reads the glyph table, and
     * starts the game thread. Only after the thread is running does it set stateVars[0] to 108, so
     * until then run idles in state 0 and the first tick after that runs detectLanguage.
     */
    public TennisCanvas(tennis tennisMidlet)
    {
        sfxEnabled = true;
        pauseLabel = "Pause";
        serveState = 0;
        aimState = 0;
        lastScrollTime = 0L;
        holdMode = false;
        version = "0.0.0";
        ballServed = false;
        pauseRequested = false;
        screenPos = new int[3];
        targetPos = new int[3];
        velocity = new int[6];
        timers = new long[5];
        shotData = new byte[3];
        stateVars = new int[8];
        playerVars = new int[7];
        ballPos = new int[25];
        scoreCounts = new byte[5];
        glyphData = new short[317];
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        imageNames = (new String[] {
            "p_lstop.png", "p_lstop1.png", "p_rstop.png", "p_rstop1.png", "p_right.png", "p_right1.png", "p_left.png", "p_left1.png", "p_rspin.png", "p_lspin.png",
            "t_b.png", "t_m.png", "t_s.png", "a_b.png", "a_m.png", "a_s.png", "k_b.png", "k_m.png", "k_s.png", "rake_b.png",
            "rake_b1.png", "rake_b2.png", "rake_m.png", "rake_m1.png", "rake_m2.png", "rake_s.png", "rake_s1.png", "rake_s2.png", "smash_s.png", "face_s.png", 
            "face_t.png", "face_a.png", "face_k.png", "on.png", "off.png", "vs.png", "court5.png", "net.png", "bar.png", "sonictennis.png", 
            "lose.png", "win.png", "lose_es.png", "win_es.png", "victory.png", "victory_es.png"
        });
        logo = null;
        debugMode = false;
        helpTexts = (new String[] {
            "", ""
        });
        helpY = 0;
        helpScroll = 0;
        helpVisibleLines = 0;
        boxTop = 0;
        boxBottom = 0;
        boxLeft = 0;
        boxRight = 0;
        boxHeight = 0;
        boxWidth = 0;
        lineGap = 3;
        marginX = 0;
        marginY = 0;
        imageIndex = new short[46];
        sprites = new Image[47];
        // Full-screen mode is switched on before the size is read below, so getWidth and getHeight
        // report the whole display.
        setFullScreenMode(true);
        try
        {
            // loadRecord writes defaults when no store exists yet. The flag bits are then copied
            // out, so if the record is missing or fails to read, musicFlag and saveEnabled stay
            // false.
            loadRecord();
            if((savedFlags & 1) == 0)
            {
                musicFlag = false;
            } else
            {
                musicFlag = true;
            }
            soundEnabled = musicFlag;
            if((savedFlags & 2) == 0)
            {
                saveEnabled = false;
            } else
            {
                saveEnabled = true;
            }
        }
        catch(Exception exception) { }
        InputStream inputstream;
        try
        {
            // Each read returns one byte from 0 to 255, or -1 once the stream ends, and is stored
            // as a short. If the stream cannot be opened, the whole table stays zero.
            inputstream = getClass().getResourceAsStream("/header_p.dat");
            for(int i = 0; i < glyphData.length; i++)
            {
                glyphData[i] = (short)inputstream.read();
            }

            inputstream.close();
        }
        catch(Exception exception) { }
        running = true;
        // Byte.MAX_VALUE marks that no pending state code is waiting to be handed over.
        shotData[2] = Byte.MAX_VALUE;
        // Starting the tick clock here makes the first tick wait for more than 80 ms.
        timers[0] = System.currentTimeMillis();
        (new Thread(this)).start();
        if(!fullScreenSet)
        {
            setFullScreenMode(true);
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        // State 108 makes the next tick check the device locale and either go straight to loading
        // or show the language menu.
        stateVars[0] = 108;
        version = tennisMidlet.getAppProperty("MIDlet-Version");
        // Builds one help text per language: the controls, the version taken from the
        // MIDlet-Version property, and the credits. layoutHelpBox wraps these into lines.
        helpTexts[0] = (new StringBuffer()).append("\nControles:\n\nUtilize as teclas 2/CIMA, 8/BAIXO, 4/ESQUERDA, 6/DIREITA, para mover o Sonic na dire\347\343o desejada ou as teclas 1/3/7/9 para mover Sonic na diagonal.\nPressione OK/5 ou 0 para carregar a for\347a da rebatida e segure a dire\347\343o desejada para rebater a bola.\n\nDesenvolvido por Acme(c)\nVers\343o ").append(version).append("\n\nPortado e localizado por Port Studio\n").append("Publicado por Pub House\n").append("www.publisher.example\n").append("Suporte:\nsuporte@\npublisher.example").toString();
        helpTexts[1] = (new StringBuffer()).append("\nControles:\n\nPresione las teclas 2/ARRIBA, 8/BAJO, 4/IZQUIERDA, 6/DERECHA para mover a Sonic o utilize las teclas 1/3/7/9 para mover a Sonic en la diagonal.\nPresione OK/5 \363 0 para cargar la fuerza del golpe y mantenga pulsada la direcci\363n que quiera para golpear la bola.\n\nDesarrollado por Acme(c)\nVersi\363n ").append(version).append("\n\nPortado y localizado por Port Studio\n").append("Publicado por Pub House\n").append("www.publisher.example\n").append("Suporte:\nsuporte@\npublisher.example").toString();
        textRenderer = FontImage.getInstance();
    }

    /**
     * When the canvas is hidden, the app's pauseApp is called; showNotify mirrors this with
     * startApp.
     */
    public final void hideNotify()
    {
        midlet.pauseApp();
    }

    /**
     * Sleeps 1 ms and ignores interruption. The spin-waits on repaintPending and the two lock
     * flags call it on every pass.
     */
    private static void sleepBriefly()
    {
        try
        {
            Thread.sleep(1L);
        }
        catch(Exception e)
        {
        }
    }

    public final void showNotify()
    {
        midlet.startApp();
    }

    /**
     * Saves the record, then sets sub-state 0 so paintScene re-enters the first case of the
     * current screen; for a match that is case 4, which moves straight on to 5. A running match is
     * paused with any serve or aim charge dropped, and all key state is cleared so no key stays
     * held while the app is away.
     */
    public final void saveAndPause()
    {
        saveRecord();
        stateVars[1] = 0;
        if(stateVars[0] == 2)
        {
            paused = true;
            serveState = 0;
            aimState = 0;
        }
        prevKeys = 0;
        pressedKeys = 0;
        keyFlags = 0;
        // Setting repaintPending makes the game loop wait until a paint clears it.
        repaintPending = true;
    }

    /**
     * Reloads the record and puts the canvas in the same reset state as saveAndPause, then asks
     * for a repaint so the paused screen appears.
     */
    public final void loadAndResume()
    {
        loadRecord();
        stateVars[1] = 0;
        if(stateVars[0] == 2)
        {
            paused = true;
        }
        prevKeys = 0;
        pressedKeys = 0;
        keyFlags = 0;
        repaintPending = true;
        repaint();
    }

    /**
     * Records a press as a bit in keyFlags and advances the serve and aim state machines.
     * Directions, fire and soft keys are read under one of two schemes chosen by gameActionMode;
     * the keypad digits, star and pound are then read under either. For example, a first fire
     * press from serveState 0 gives serveState 1 with holdMode false, a second gives 0 with
     * holdMode true, and 4 pressed while serveState is 1 moves it to 2 and sets bit 0x10.
     */
    public final void keyPressed(int keyCode)
    {
        if(gameActionMode)
        {
            lastGameAction = getGameAction(keyCode);
            if( lastGameAction == Canvas.UP)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x1000;
            } else
            if( lastGameAction == Canvas.DOWN)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x8000;
            } else
            if( lastGameAction == Canvas.LEFT)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x2000;
            } else
            if( lastGameAction == Canvas.RIGHT)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x4000;
            } else
            if(keyCode == 20 || keyCode == -20)
            {
                if(serveState == 0)
                {
                    holdMode = false;
                    serveState = 1;
                } else
                {
                    holdMode = true;
                    serveState = 0;
                }
                aimState = 0;
                keyFlags |= 0x10000;
            } else
            if(keyCode == 21 || keyCode == -21)
            {
                keyFlags |= 0x20000;
            } else
            if(keyCode == 22 || keyCode == -22)
            {
                keyFlags |= 0x40000;
            }
        } else
        {
            // Raw FullCanvas codes: -1 to -4 are the arrows, -5 is the centre key, and -6 and -7
            // are the soft keys.
            if(keyCode == -1)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x1000;
            } else
            if(keyCode == -2)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x8000;
            } else
            if(keyCode  == -3)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x2000;
            } else
            if(keyCode  == -4)
            {
                if(serveState == 1)
                {
                    serveState = 2;
                }
                keyFlags |= 0x4000;
            } else
            if(keyCode  == -5)
            {
                if(serveState == 0)
                {
                    holdMode = false;
                    serveState = 1;
                } else
                {
                    holdMode = true;
                    serveState = 0;
                }
                aimState = 0;
                keyFlags |= 0x10000;
            } else
            if(keyCode  == -6)
            {
                keyFlags |= 0x20000;
            } else
            if(keyCode  == -7)
            {
                keyFlags |= 0x40000;
            }
        }
        // The keypad digits are checked whatever the scheme. A code that matches both a direction
        // above and a digit here sets both bits.
        if(keyCode == Canvas.KEY_NUM1)
        {
            keyFlags |= 2;
        } else
        if(keyCode == Canvas.KEY_NUM5)
        {
            // The 5 key cycles serveState exactly as fire does, but sets bit 0x20 instead of
            // 0x10000.
            if(serveState == 0)
            {
                holdMode = false;
                serveState = 1;
            } else
            {
                holdMode = true;
                serveState = 0;
            }
            aimState = 0;
            keyFlags |= 0x20;
        } else
        if(keyCode == Canvas.KEY_NUM2)
        {
            if(serveState == 1)
            {
                serveState = 2;
            }
            if(aimState == 1)
            {
                aimState = 2;
            }
            keyFlags |= 4;
        } else
        if(keyCode == Canvas.KEY_NUM4)
        {
            if(serveState == 1)
            {
                serveState = 2;
            }
            if(aimState == 1)
            {
                aimState = 2;
            }
            keyFlags |= 0x10;
        } else
        if(keyCode == Canvas.KEY_NUM6)
        {
            if(serveState == 1)
            {
                serveState = 2;
            }
            if(aimState == 1)
            {
                aimState = 2;
            }
            keyFlags |= 0x40;
        } else
        if(keyCode == Canvas.KEY_NUM8)
        {
            if(serveState == 1)
            {
                serveState = 2;
            }
            if(aimState == 1)
            {
                aimState = 2;
            }
            keyFlags |= 0x100;
        } else
        if(keyCode == Canvas.KEY_STAR)
        {
            keyFlags |= 0x400;
        } else
        if(keyCode == Canvas.KEY_POUND)
        {
            keyFlags |= 0x800;
        } else
        if(keyCode == Canvas.KEY_NUM0)
        {
            // The 0 key toggles aim only between 0 and 1. Once aimState has reached 2, only a
            // swing or a reset returns it to 0.
            if(aimState == 0)
            {
                aimState = 1;
            } else
            if(aimState == 1)
            {
                aimState = 0;
            }
            keyFlags |= 1;
        } else
        if(keyCode == Canvas.KEY_NUM3)
        {
            keyFlags |= 8;
        } else
        if(keyCode == Canvas.KEY_NUM7)
        {
            keyFlags |= 0x80;
        } else
        if(keyCode == Canvas.KEY_NUM9)
        {
            keyFlags |= 0x200;
        }
    }

    /**
     * Clears the bit that keyPressed set for the same key. For example, -33 is ~0x20 and clears
     * the 5 key. Releasing the left soft key, -6 or 21, clears every bit instead, so any keys
     * still held read as released until pressed again.
     */
    public final void keyReleased(int keyCode)
    {
        try
        {
            fullCanvas.getGameAction(keyCode);
        }
        catch(Exception exception)
        {
        }
        if(gameActionMode)
        {
            lastGameAction = getGameAction(keyCode);
            if( lastGameAction == Canvas.UP)
            {
                keyFlags &= 0xffffefff;
            } else
            if( lastGameAction == Canvas.DOWN)
            {
                keyFlags &= 0xffff7fff;
            } else
            if( lastGameAction == Canvas.LEFT)
            {
                keyFlags &= 0xffffdfff;
            } else
            if( lastGameAction == Canvas.RIGHT)
            {
                keyFlags &= 0xffffbfff;
            } else
            if(keyCode == 20 || keyCode == -20)
            {
                keyFlags &= 0xfffeffff;
            } else
            if(keyCode == 21 || keyCode == -21)
            {
                keyFlags = 0;
            } else
            if(keyCode == 22 || keyCode == -22)
            {
                keyFlags &= 0xfffbffff;
            }
        } else
        if(keyCode  == -1)
        {
            keyFlags &= 0xffffefff;
        } else
        if(keyCode  == -2)
        {
            keyFlags &= 0xffff7fff;
        } else
        if(keyCode  == -3)
        {
            keyFlags &= 0xffffdfff;
        } else
        if(keyCode  == -4)
        {
            keyFlags &= 0xffffbfff;
        } else
        if(keyCode  == -5)
        {
            keyFlags &= 0xfffeffff;
        } else
        if(keyCode  == -6)
        {
            keyFlags = 0;
        } else
        if(keyCode  == -7)
        {
            keyFlags &= 0xfffbffff;
        }
        if(keyCode == Canvas.KEY_NUM1)
        {
            keyFlags &= -3;
        } else
        if(keyCode == Canvas.KEY_NUM5)
        {
            keyFlags &= -33;
        } else
        if(keyCode == Canvas.KEY_NUM2)
        {
            keyFlags &= -5;
        } else
        if(keyCode == Canvas.KEY_NUM4)
        {
            keyFlags &= -17;
        } else
        if(keyCode == Canvas.KEY_NUM6)
        {
            keyFlags &= -65;
        } else
        if(keyCode == Canvas.KEY_NUM8)
        {
            keyFlags &= -257;
        } else
        if(keyCode == Canvas.KEY_STAR)
        {
            keyFlags &= -1025;
        } else
        if(keyCode == Canvas.KEY_POUND)
        {
            keyFlags &= -2049;
        } else
        if(keyCode == Canvas.KEY_NUM0)
        {
            keyFlags &= -2;
        } else
        if(keyCode == Canvas.KEY_NUM3)
        {
            keyFlags &= -9;
        } else
        if(keyCode == Canvas.KEY_NUM7)
        {
            keyFlags &= -129;
        } else
        if(keyCode == Canvas.KEY_NUM9)
        {
            keyFlags &= -513;
        }
    }

    /**
     * The game loop. Each tick updates pressedKeys, waits until more than 80 ms have passed since
     * timers[0], runs the handler for stateVars[0], hands over any pending state code, and then
     * blocks until the frame for that tick has been painted. When running is cleared, the loop
     * ends and the app is terminated.
     */
    public final void run()
    {
        while(this.running)
        {
            this.prevKeys = 0;
            this.pressedKeys = 0;
            // prevKeys is cleared just before this, so pressedKeys equals every key currently
            // held, not only newly pressed ones. Handlers that must not repeat while a key is held
            // use the timers[3] checks or clear keyFlags themselves.
            this.pressedKeys = this.keyFlags & ~this.prevKeys;
            this.prevKeys = this.keyFlags;

            this.timers[1] = System.currentTimeMillis();
            // There is no sleep in this wait; the loop re-reads the clock until the gap exceeds 80
            // ms.
            if(this.timers[1] - this.timers[0] <= 80L)
            {
                continue;
            }

            this.timers[0] = this.timers[1];

            switch(this.stateVars[0])
            {
            case 0:
            default:
                break;

            case 108:
                detectLanguage();
                break;

            case 109:
                updateLanguageMenu();
                break;

            // Title screen: exit, toggle sound, or start a match.
            case 1:
                if((this.pressedKeys & 0x40000) != 0)
                {
                    this.running = false;
                    saveRecord();
                    this.midlet.terminate();
                }
                // The sound toggle fires at most once per 250 ms while the soft key is held.
                if((this.pressedKeys & 0x20000) != 0 && System.currentTimeMillis() - this.timers[3] > 250L)
                {
                    this.timers[3] = System.currentTimeMillis();
                    TennisCanvas.soundEnabled = !TennisCanvas.soundEnabled;
                    this.musicFlag = TennisCanvas.soundEnabled;
                }
                // Starting a match clears the games won, shows the intro overlay (phase 8) for 10
                // ticks, and sets up the first point. Sub-state 0 makes paintScene enter case 4
                // once before the court screen.
                if((this.pressedKeys & 0x10000) != 0 || (this.pressedKeys & 0x20) != 0)
                {
                    if(this.sfxEnabled)
                    {
                        playMusic(2, 1);
                    }
                    this.scoreCounts[2] = this.scoreCounts[3] = 0;
                    this.stateVars[3] = 8;
                    this.stateVars[4] = 10;
                    prepareServe();
                    this.stateVars[0] = 2;
                    this.stateVars[1] = 0;
                }

                // stateVars[2] counts down once per title tick; while it is above zero the title
                // shows scoreText.
                if(this.stateVars[2] != 0)
                {
                    this.stateVars[2]--;
                }
                break;

            case 2:
                // Pound only refreshes timers[3], which delays the 500 ms guards below.
                if((this.pressedKeys & 0x800) != 0 && System.currentTimeMillis() - this.timers[3] > 300L)
                {
                    this.timers[3] = System.currentTimeMillis();
                }
                // The right soft key, no sooner than 500 ms after timers[3], abandons the match.
                // The prize for the level reached is credited in returnToTitle.
                if((this.pressedKeys & 0x40000) != 0 && System.currentTimeMillis() - this.timers[3] > 500L)
                {
                    this.timers[3] = System.currentTimeMillis();
                    this.pressedKeys = 0;
                    this.keyFlags = 0;
                    stopMusic();
                    returnToTitle();
                    break;
                }
                // A normal tick runs unless the left soft key is held, or pauseRequested is set
                // and more than 500 ms have passed since timers[3]; those two cases go to the
                // pause code after this block.
                if((this.pressedKeys & 0x20000) == 0 && (!this.pauseRequested || System.currentTimeMillis() - this.timers[3] <= 500L))
                {
                    if(!this.paused)
                    {
                        switch(this.stateVars[3])
                        {
                        // Banner animation. While stateVars[4] is 3, targetPos[0] closes half the
                        // gap to 92 plus one each tick: from 0 it goes 47, 70, 82, 88, 91, 92. The
                        // countdown then runs to 0, after which the banner speeds off: 93, 95, 99,
                        // 107, 123, 155, 219, and play resumes once it reaches 184 or more.
                        case 1:
                            if(this.stateVars[4] == 3)
                            {
                                if(this.targetPos[0] != 92)
                                {
                                    this.targetPos[0] += (92 - this.targetPos[0]) / 2 + 1;
                                } else
                                {
                                    this.stateVars[4]--;
                                }
                            } else
                            if(this.stateVars[4] == 0)
                            {
                                if(this.targetPos[0] < 184)
                                {
                                    this.targetPos[0] += this.targetPos[0] - 91;
                                } else
                                {
                                    this.stateVars[3] = 0;
                                }
                            } else
                            {
                                this.stateVars[4]--;
                            }
                            break;

                        // After the final victory, the banner stays for the stateVars[4] countdown
                        // (10 ticks from case 9) and then returns to the title.
                        case 2:
                            if(this.stateVars[4]-- == 0)
                            {
                                returnToTitle();
                            }
                            break;

                        // After a match ends: if the player won the last game, a fresh match
                        // starts at the level already raised in case 9; otherwise the match is
                        // left for the title.
                        case 3:
                            if(this.stateVars[4]-- == 0)
                            {
                                if(this.scoreCounts[4] == 1)
                                {
                                    this.scoreCounts[2] = this.scoreCounts[3] = 0;
                                    this.stateVars[3] = 8;
                                    this.stateVars[4] = 10;
                                    prepareServe();
                                    System.gc();
                                } else
                                {
                                    returnToTitle();
                                    this.stateVars[0] = 1;
                                }
                            }
                            break;

                        // After a point: the score overlay stays for the countdown, then the
                        // result is applied.
                        case 9:
                            if(this.stateVars[4]-- == 0)
                            {
                                if(this.scoreCounts[4] == 1)
                                {
                                    // A game to the player. Two games win the match and raise the
                                    // opponent level; a third match win (level 3) leads to the
                                    // final victory phase 2, otherwise to phase 3. Fewer than two
                                    // games starts the next game with prepareServe.
                                    this.scoreCounts[2]++;
                                    if(this.scoreCounts[2] == 2)
                                    {
                                        this.stateVars[4] = 10;
                                        shotData[0] = (byte)(shotData[0] + 1);
                                        if(shotData[0] == 3)
                                        {
                                            this.stateVars[3] = 2;
                                        } else
                                        {
                                            this.stateVars[3] = 3;
                                        }
                                    } else
                                    {
                                        this.stateVars[3] = 0;
                                        prepareServe();
                                    }
                                } else
                                if(this.scoreCounts[4] == 2)
                                {
                                    // A game to the opponent. Two games lose the match and lead to
                                    // phase 3; otherwise the next game starts.
                                    this.scoreCounts[3]++;
                                    if(this.scoreCounts[3] == 2)
                                    {
                                        this.stateVars[3] = 3;
                                        this.stateVars[4] = 10;
                                    } else
                                    {
                                        this.stateVars[3] = 0;
                                        prepareServe();
                                    }
                                } else
                                {
                                    // No game was won, so only positions reset for the next point
                                    // and the point scores are kept.
                                    this.stateVars[3] = 0;
                                    resetPositions();
                                }
                            }
                            break;

                        // The fault overlay (phase 5, 3 ticks) and the match intro (phase 8, 10
                        // ticks) simply count down and then resume play.
                        case 5:
                        case 8:
                            if(this.stateVars[4]-- == 0)
                            {
                                this.stateVars[3] = 0;
                            }
                            break;

                        // Live play. Serve phases 6 and above move only the ball's x and height.
                        // Otherwise the rally branch integrates the ball, moves the player and the
                        // opponent, and decides hits and returns. Both paths end by recomputing
                        // screenPos.
                        case 0:
                            if(this.playerVars[2] >= 6)
                            {
                                // Serve sequence: 6-9 for the player, 10 for the opponent
                                switch(this.playerVars[2])
                                {
                                // The player is waiting to serve. Fire (serveState 1) tosses the
                                // ball: it starts 12 units up (-3072 >> 8) moving up at 4 units
                                // per tick, and phase 7 begins.
                                case 6:
                                    if(this.serveState == 1)
                                    {
                                        this.velocity[1] = -3072;
                                        this.velocity[4] = -1024;
                                        this.playerVars[2] = 7;
                                        break;
                                    }
                                    // Left or right moves the server 2 units within the half of
                                    // the baseline set by serveRight: from 4 to 23 when serveRight
                                    // is false, from -23 to -4 when true. The step counter
                                    // advances only on moves that were not clamped.
                                    if((this.keyFlags & 0x2010) != 0)
                                    {
                                        this.ballPos[0] -= 2;
                                        if(!this.serveRight)
                                        {
                                            if(this.ballPos[0] < 4)
                                            {
                                                this.ballPos[0] = 4;
                                            } else
                                            {
                                                this.ballPos[7]++;
                                            }
                                        } else
                                        if(this.ballPos[0] < -23)
                                        {
                                            this.ballPos[0] = -23;
                                        } else
                                        {
                                            this.ballPos[7]++;
                                        }
                                    }
                                    if((this.keyFlags & 0x4040) != 0)
                                    {
                                        this.ballPos[0] += 2;
                                        if(!this.serveRight)
                                        {
                                            if(this.ballPos[0] > 23)
                                            {
                                                this.ballPos[0] = 23;
                                            } else
                                            {
                                                this.ballPos[7]++;
                                            }
                                        } else
                                        if(this.ballPos[0] > -4)
                                        {
                                            this.ballPos[0] = -4;
                                        } else
                                        {
                                            this.ballPos[7]++;
                                        }
                                    }
                                    // The ball is held 5 units to the server's left, in fixed
                                    // point.
                                    this.velocity[0] = this.ballPos[0] - 5 << 8;
                                    // Before the toss, the ball dribbles. Once its height passes
                                    // the ground it is sent back up at 3 units per tick and a
                                    // bounce code is queued. Otherwise gravity adds 96 per tick to
                                    // its vertical speed.
                                    if(this.velocity[1] > 0)
                                    {
                                        this.velocity[4] = -768;
                                        setPendingState(3);
                                        break;
                                    }
                                    this.velocity[4] += 96;
                                    break;

                                // Toss rising and power charging. Power rises by 1 per tick up to
                                // 15, and the ball's upward speed decays by 96 per tick until it
                                // hangs at 0. At full power the serve moves to phase 8.
                                case 7:
                                    if(this.playerVars[0] == 15)
                                    {
                                        this.playerVars[2] = 8;
                                        break;
                                    }
                                    // Pressing a direction (serveState 2) or pressing fire again
                                    // (holdMode) ends charging at once and strikes the serve with
                                    // the power reached so far.
                                    if(this.serveState <= 1 && !this.holdMode)
                                    {
                                        this.velocity[4] += 96;
                                        if(this.velocity[4] > 0)
                                        {
                                            this.velocity[4] = 0;
                                        }
                                        this.playerVars[0]++;
                                        break;
                                    }
                                    stopMusic();
                                    playMusic(3, 1);
                                    this.velocity[4] = 0;
                                    this.playerVars[2] = 9;
                                    this.serveState = 0;
                                    this.aimState = 0;
                                    break;

                                // Power draining after full charge: power falls by 1 per tick
                                // while the ball sinks slowly (+40 per tick). The serve is struck
                                // when power hits 0 or when the player releases it as in phase 7.
                                case 8:
                                    if(this.playerVars[0] == 0)
                                    {
                                        stopMusic();
                                        playMusic(3, 1);
                                        this.playerVars[2] = 9;
                                        break;
                                    }
                                    if(this.serveState != 2 && !this.holdMode)
                                    {
                                        this.velocity[4] += 40;
                                        this.playerVars[0]--;
                                        break;
                                    }
                                    stopMusic();
                                    playMusic(3, 1);
                                    this.playerVars[2] = 9;
                                    this.serveState = 0;
                                    break;

                                // Strike. Depth speed is -864, toward the opponent. Holding up
                                // adds 104*(power+1)/16 more and holding down takes
                                // 64*(power+1)/16 off. Vertical speed is -512 + power*256/15, so
                                // power 15 gives -256 and power 0 gives -512.
                                case 9:
                                    this.velocity[5] = -864;
                                    if((this.keyFlags & 0x1004) != 0)
                                    {
                                        this.velocity[5] -= 104 * (this.playerVars[0] + 1) / 16;
                                    } else
                                    if((this.keyFlags & 0x8100) != 0)
                                    {
                                        this.velocity[5] += 64 * (this.playerVars[0] + 1) / 16;
                                    }
                                    this.velocity[4] = -512 + this.playerVars[0] * 256 / 15;
                                    // Sideways speed aims the serve across the court, with a
                                    // further push if left or right is held. For example, with
                                    // serveRight false and x 23: -416 - (-2*256/22) = -416 + 23 =
                                    // -393 per tick.
                                    if(!this.serveRight)
                                    {
                                        this.velocity[3] = -416 - (this.ballPos[0] - 25) * 256 / 22;
                                    } else
                                    {
                                        this.velocity[3] = 592 - (this.ballPos[0] + 25) * 256 / 22;
                                    }
                                    if((this.keyFlags & 0x2010) != 0)
                                    {
                                        this.velocity[3] -= 128 * (this.playerVars[0] + 1) / 16;
                                    } else
                                    if((this.keyFlags & 0x4040) != 0)
                                    {
                                        this.velocity[3] += 128 * (this.playerVars[0] + 1) / 16;
                                    }
                                    // The serve counts as a shot of kind 9 with a 5-frame swing.
                                    // predictLanding sets where the opponent heads.
                                    this.playerVars[1] = 9;
                                    this.playerVars[2] = 0;
                                    this.playerVars[3] = 5;
                                    predictLanding();
                                    break;

                                // The opponent serves after a random delay of 12 to 26 ticks,
                                // pacing 2 units per tick between the limits of its half of the
                                // baseline. When the delay runs out, it hits toward the player at
                                // depth speed 864.
                                case 10:
                                    if(--this.stateVars[6] == 0)
                                    {
                                        setPendingState(2);
                                        this.velocity[5] = 864;
                                        this.velocity[4] = -512;
                                        if(this.serveRight)
                                        {
                                            this.velocity[3] = -416 - (this.ballPos[2] - 25) * 256 / 22;
                                        } else
                                        {
                                            this.velocity[3] = 592 - (this.ballPos[2] + 25) * 256 / 22;
                                        }
                                        this.playerVars[2] = 0;
                                    } else
                                    if(!this.opponentMovingLeft)
                                    {
                                        if(!this.serveRight)
                                        {
                                            this.ballPos[2] += 2;
                                            if(this.ballPos[2] >= -4)
                                            {
                                                this.opponentMovingLeft = true;
                                            }
                                        } else
                                        {
                                            this.ballPos[2] += 2;
                                            if(this.ballPos[2] >= 23)
                                            {
                                                this.opponentMovingLeft = true;
                                            }
                                        }
                                    } else
                                    if(!this.serveRight)
                                    {
                                        this.ballPos[2] -= 2;
                                        if(this.ballPos[2] <= -23)
                                        {
                                            this.opponentMovingLeft = false;
                                        }
                                    } else
                                    {
                                        this.ballPos[2] -= 2;
                                        if(this.ballPos[2] <= 4)
                                        {
                                            this.opponentMovingLeft = false;
                                        }
                                    }
                                    // The ball stays 3 units to the right of the pacing opponent.
                                    this.velocity[0] = this.ballPos[2] + 3 << 8;
                                    break;

                                default:
                                    break;
                                }
                                // Only height is integrated during a serve; depth keeps its start
                                // value until the rally branch takes over.
                                this.velocity[1] += this.velocity[4];
                                this.ballPos[4] = (byte)(this.velocity[0] >> 8);
                                this.ballPos[5] = (byte)(this.velocity[1] >> 8);
                            } else
                            {
                                // Rally: one tick of straight-line motion in all three axes.
                                this.velocity[0] += this.velocity[3];
                                this.velocity[1] += this.velocity[4];
                                this.velocity[2] += this.velocity[5];
                                // On touching the ground, height is clamped to 0 and the ball
                                // rebounds at -736. While the ball is live, the first bounce is
                                // checked against the court bounds (x within ±27, depth from -5 to
                                // 84); landing outside starts the 3-tick fault overlay and marks
                                // the ball out. A second bounce marks it 2.
                                if(this.velocity[1] > 0)
                                {
                                    this.velocity[1] = 0;
                                    this.velocity[4] = -736;
                                    if(this.playerVars[6] == 0)
                                    {
                                        this.playerVars[5]++;
                                        if(this.playerVars[5] == 1)
                                        {
                                            if(this.ballPos[4] > 27 || this.ballPos[4] < -27 || this.ballPos[6] > 84 || this.ballPos[6] < -5)
                                            {
                                                this.stateVars[3] = 5;
                                                this.stateVars[4] = 3;
                                                this.playerVars[6] = 1;
                                            }
                                        } else
                                        {
                                            this.playerVars[6] = 2;
                                        }
                                    }
                                    // A bounce code is queued on every bounce, live or not.
                                    setPendingState(3);
                                } else
                                {
                                    this.velocity[4] += 96;
                                }
                                // The point ends once the ball passes depth 95 behind the player
                                // or -15 behind the opponent. Deeper than 95 normally scores for
                                // the opponent, and past -15 normally for the player, but a ball
                                // marked out on its first bounce reverses that.
                                if(this.ballPos[6] > 95 || this.ballPos[6] < -15)
                                {
                                    // Deuce handling. At 4-3 in points, a point to the trailing
                                    // side takes the leader back to 3-3 instead of adding to the
                                    // trailer. For example, the player at 4-3 losing a point goes
                                    // to 3-3.
                                    if(this.scoreCounts[0] == 4 && this.scoreCounts[1] == 3 && (this.ballPos[6] > 0 && this.playerVars[6] != 1 || this.ballPos[6] < 0 && this.playerVars[6] == 1))
                                    {
                                        this.scoreCounts[0]--;
                                    } else
                                    if(this.scoreCounts[1] == 4 && this.scoreCounts[0] == 3 && (this.ballPos[6] < 0 && this.playerVars[6] != 1 || this.ballPos[6] > 0 && this.playerVars[6] == 1))
                                    {
                                        this.scoreCounts[1]--;
                                    } else
                                    if(this.ballPos[6] < 0 && this.playerVars[6] != 1 || this.ballPos[6] > 0 && this.playerVars[6] == 1)
                                    {
                                        this.scoreCounts[0]++;
                                    } else
                                    {
                                        this.scoreCounts[1]++;
                                    }
                                    // A game is won on reaching 5 (advantage then point), or on
                                    // reaching 4 while the other side has fewer than 3. So 4-2
                                    // wins, while 4-3 plays on.
                                    if(this.scoreCounts[0] == 5)
                                    {
                                        this.scoreCounts[4] = 1;
                                    } else
                                    if(this.scoreCounts[1] == 5)
                                    {
                                        this.scoreCounts[4] = 2;
                                    } else
                                    if(this.scoreCounts[0] == 4 && this.scoreCounts[1] < 3)
                                    {
                                        this.scoreCounts[4] = 1;
                                    } else
                                    if(this.scoreCounts[1] == 4 && this.scoreCounts[0] < 3)
                                    {
                                        this.scoreCounts[4] = 2;
                                    }
                                    // Every point end queues code 4 and shows the score overlay
                                    // (phase 9) for 10 ticks.
                                    setPendingState(4);
                                    this.stateVars[3] = 9;
                                    this.stateVars[4] = 10;
                                }
                                this.ballPos[4] = (byte)(this.velocity[0] >> 8);
                                this.ballPos[5] = (byte)(this.velocity[1] >> 8);
                                this.ballPos[6] = (byte)(this.velocity[2] >> 8);
                                // The player can move or start a swing only when no swing frames
                                // remain.
                                if(this.playerVars[3] == 0)
                                {
                                    this.playerVars[2] = 0;
                                    int shotType;
                                    // An aim charge makes this a shotType 2 swing, and a serve-key
                                    // charge a shotType 1. With neither, the tick is used for
                                    // moving.
                                    if(this.aimState >= 1)
                                    {
                                        shotType = 2;
                                    } else if(this.serveState >= 1)
                                    {
                                        shotType = 1;
                                    } else
                                    {
                                        shotType = 0;
                                        // Up and down move the player 2 units in depth, kept
                                        // between 46 and 90. Left and right move 2 units in x,
                                        // kept within ±32, and set the walk animation only when
                                        // not clamped.
                                        if((this.keyFlags & 0x1004) != 0)
                                        {
                                            this.ballPos[1] -= 2;
                                            if(this.ballPos[1] < 46)
                                            {
                                                this.ballPos[1] = 46;
                                            } else
                                            {
                                                this.ballPos[7]++;
                                            }
                                        }
                                        if((this.keyFlags & 0x8100) != 0)
                                        {
                                            this.ballPos[1] += 2;
                                            if(this.ballPos[1] > 90)
                                            {
                                                this.ballPos[1] = 90;
                                            } else
                                            {
                                                this.ballPos[7]++;
                                            }
                                        }
                                        if((this.keyFlags & 0x2010) != 0)
                                        {
                                            this.facingLeft = true;
                                            this.ballPos[0] -= 2;
                                            if(this.ballPos[0] < -32)
                                            {
                                                this.ballPos[0] = -32;
                                            } else
                                            {
                                                this.playerVars[2] = 1;
                                            }
                                        }
                                        if((this.keyFlags & 0x4040) != 0)
                                        {
                                            this.facingLeft = false;
                                            this.ballPos[0] += 2;
                                            if(this.ballPos[0] > 32)
                                            {
                                                this.ballPos[0] = 32;
                                            } else
                                            {
                                                this.playerVars[2] = 1;
                                            }
                                        }
                                        // The keys 1, 3, 7 and 9 move diagonally. They animate and
                                        // count a step only when the move ends inside the limits.
                                        if((this.keyFlags & 2) != 0)
                                        {
                                            this.facingLeft = true;
                                            this.ballPos[0] -= 2;
                                            this.ballPos[1] -= 2;
                                            if(this.ballPos[0] < -32)
                                            {
                                                this.ballPos[0] = -32;
                                            }
                                            if(this.ballPos[1] < 46)
                                            {
                                                this.ballPos[1] = 46;
                                            }
                                            if(this.ballPos[0] >= -32 && this.ballPos[1] >= 46)
                                            {
                                                this.playerVars[2] = 1;
                                                this.ballPos[7]++;
                                            }
                                        }
                                        if((this.keyFlags & 8) != 0)
                                        {
                                            this.facingLeft = false;
                                            this.ballPos[0] += 2;
                                            this.ballPos[1] -= 2;
                                            if(this.ballPos[0] > 32)
                                            {
                                                this.ballPos[0] = 32;
                                            }
                                            if(this.ballPos[1] < 46)
                                            {
                                                this.ballPos[1] = 46;
                                            }
                                            if(this.ballPos[0] <= 32 && this.ballPos[1] >= 46)
                                            {
                                                this.playerVars[2] = 1;
                                                this.ballPos[7]++;
                                            }
                                        }
                                        if((this.keyFlags & 0x80) != 0)
                                        {
                                            this.facingLeft = true;
                                            this.ballPos[0] -= 2;
                                            this.ballPos[1] += 2;
                                            if(this.ballPos[0] < -32)
                                            {
                                                this.ballPos[0] = -32;
                                            }
                                            if(this.ballPos[1] > 90)
                                            {
                                                this.ballPos[1] = 90;
                                            }
                                            if(this.ballPos[0] >= -32 && this.ballPos[1] <= 90)
                                            {
                                                this.playerVars[2] = 1;
                                                this.ballPos[7]++;
                                            }
                                        }
                                        if((this.keyFlags & 0x200) != 0)
                                        {
                                            this.facingLeft = false;
                                            this.ballPos[0] += 2;
                                            this.ballPos[1] += 2;
                                            if(this.ballPos[0] > 32)
                                            {
                                                this.ballPos[0] = 32;
                                            }
                                            if(this.ballPos[1] > 90)
                                            {
                                                this.ballPos[1] = 90;
                                            }
                                            if(this.ballPos[0] <= 32 && this.ballPos[1] <= 90)
                                            {
                                                this.playerVars[2] = 1;
                                                this.ballPos[7]++;
                                            }
                                        }
                                    }
                                    // Swings and charging happen only while the ball is live.
                                    if(this.playerVars[6] == 0)
                                    {
                                        switch(shotType)
                                        {
                                            // No charge held. In raw-key mode, power drains by 3
                                            // per tick while the ball comes toward the player,
                                            // never going below 0.
                                            case 0:
                                                if(this.velocity[5] > 0)
                                                {
                                                    if(!gameActionMode)
                                                    {
                                                        this.playerVars[0] -= 3;
                                                    }
                                                    if(this.playerVars[0] < 0)
                                                    {
                                                        this.playerVars[0] = 0;
                                                    }
                                                }
                                                if(!this.hitFlag)
                                                {
                                                    break;
                                                }
                                                // a charged swing is released like a normal one

                                            case 1:
                                                // A swing connects only when the ball's depth is
                                                // inside a window around the player: for player
                                                // depth 85, ball depth 81 to 85. The swing clears
                                                // both charge states whether or not it hits.
                                                if(this.ballPos[1] + 1 > this.ballPos[6] && this.ballPos[1] - 5 < this.ballPos[6])
                                                {
                                                    shotType = 0;
                                                    this.serveState = 0;
                                                    this.aimState = 0;
                                                    // Ball within 12 units sideways. Height above -18
                                                    // gives a low hit (animation 2), and height from -34
                                                    // to -18 gives an overhead (animation 3). A higher
                                                    // ball is not swung at.
                                                    if(this.ballPos[0] - 12 < this.ballPos[4] && this.ballPos[0] + 12 > this.ballPos[4])
                                                    {
                                                        if(this.ballPos[5] > -18)
                                                        {
                                                            if(this.ballPos[0] < this.ballPos[4])
                                                            {
                                                                this.facingLeft = false;
                                                            } else
                                                            {
                                                                this.facingLeft = true;
                                                            }
                                                            this.playerVars[1] = this.playerVars[2] = 2;
                                                            this.playerVars[3] = 4;
                                                            if(!this.facingLeft)
                                                            {
                                                                this.velocity[0] = this.ballPos[0] + 4 << 8;
                                                            } else
                                                            {
                                                                this.velocity[0] = this.ballPos[0] - 5 << 8;
                                                            }
                                                            // A harder low hit goes deeper. For example, power
                                                            // 10 gives depth speed -640 - 500 = -1140, and from
                                                            // depth 85 a vertical speed of -1536 + 1140 - 0 =
                                                            // -396.
                                                            this.velocity[5] = -640 - this.playerVars[0] * 50;
                                                            this.velocity[1] = -3584;
                                                            this.velocity[4] = -1536 - this.velocity[5] - (this.ballPos[1] - 85) * 30;
                                                            stopMusic();
                                                            playMusic(3, 1);
                                                            hitBall();
                                                        } else
                                                        if(this.ballPos[5] > -35)
                                                        {
                                                            if(this.ballPos[0] < this.ballPos[4])
                                                            {
                                                                this.facingLeft = false;
                                                            } else
                                                            {
                                                                this.facingLeft = true;
                                                            }
                                                            this.playerVars[1] = this.playerVars[2] = 3;
                                                            this.playerVars[3] = 3;
                                                            // An overhead at full power starts the sliding
                                                            // banner animation (phase 1) from y 0.
                                                            if(this.playerVars[0] == 15)
                                                            {
                                                                this.stateVars[3] = 1;
                                                                this.stateVars[4] = 3;
                                                                this.targetPos[0] = 0;
                                                            }
                                                            if(!this.facingLeft)
                                                            {
                                                                this.velocity[0] = this.ballPos[0] + 1 << 8;
                                                            } else
                                                            {
                                                                this.velocity[0] = this.ballPos[0] - 4 << 8;
                                                            }
                                                            this.velocity[5] = -1536 - this.playerVars[0] * 16;
                                                            this.velocity[1] = -4096;
                                                            this.velocity[4] = -1536 - this.velocity[5] - (this.ballPos[1] - 85) * 30;
                                                            stopMusic();
                                                            playMusic(3, 1);
                                                            hitBall();
                                                        }
                                                    } else
                                                    if(this.ballPos[0] - 20 < this.ballPos[4] && this.ballPos[0] + 20 > this.ballPos[4] && this.ballPos[5] > -15)
                                                    {
                                                        if(this.ballPos[0] < this.ballPos[4])
                                                        {
                                                            this.facingLeft = false;
                                                        } else
                                                        {
                                                            this.facingLeft = true;
                                                        }
                                                        this.playerVars[1] = this.playerVars[2] = 5;
                                                        this.playerVars[3] = 6;
                                                        this.playerVars[0] = 0;
                                                        if(!this.facingLeft)
                                                        {
                                                            this.velocity[0] = this.ballPos[0] + 13 << 8;
                                                        } else
                                                        {
                                                            this.velocity[0] = this.ballPos[0] - 12 << 8;
                                                        }
                                                        this.velocity[5] = -384;
                                                        this.velocity[1] = -4608;
                                                        this.velocity[4] = -1536 - this.velocity[5] - (this.ballPos[1] - 85) * 30;
                                                        this.velocity[5] -= 144;
                                                        stopMusic();
                                                        playMusic(3, 1);
                                                        hitBall();
                                                    } else
                                                    {
                                                        if(this.ballPos[0] < this.ballPos[4])
                                                        {
                                                            this.facingLeft = false;
                                                        } else
                                                        {
                                                            this.facingLeft = true;
                                                        }
                                                        this.playerVars[1] = this.playerVars[2] = 5;
                                                        this.playerVars[3] = 10;
                                                    }
                                                }
                                                break;

                                            // An aimed swing hits only with the ball within 12
                                            // units and higher than -20, using the same fixed
                                            // depth speed as a dive. Otherwise the player dives
                                            // for 10 frames without hitting.
                                            case 2:
                                                if(this.ballPos[1] + 1 > this.ballPos[6] && this.ballPos[1] - 5 < this.ballPos[6])
                                                {
                                                    shotType = 0;
                                                    if(this.ballPos[0] < this.ballPos[4])
                                                    {
                                                        this.facingLeft = false;
                                                    } else
                                                    {
                                                        this.facingLeft = true;
                                                    }
                                                    if(this.ballPos[0] - 12 < this.ballPos[4] && this.ballPos[0] + 12 > this.ballPos[4] && this.ballPos[5] > -20)
                                                    {
                                                        this.playerVars[1] = this.playerVars[2] = 4;
                                                        this.playerVars[3] = 4;
                                                        if(!this.facingLeft)
                                                        {
                                                            this.velocity[0] = this.ballPos[0] + 1 << 8;
                                                        } else
                                                        {
                                                            this.velocity[0] = this.ballPos[0] - 4 << 8;
                                                        }
                                                        this.velocity[5] = -384;
                                                        this.velocity[1] = -4608;
                                                        this.velocity[4] = -1536 - this.velocity[5] - (this.ballPos[1] - 85) * 30;
                                                        this.velocity[5] -= 144;
                                                        stopMusic();
                                                        playMusic(3, 1);
                                                        hitBall();
                                                        break;
                                                    }
                                                    this.playerVars[1] = this.playerVars[2] = 5;
                                                    this.playerVars[3] = 10;
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                        // No swing happened this tick, the charge is held, and the
                                        // ball is coming toward the player: power grows by 1, up
                                        // to 15, and hitFlag lets a later plain tick still swing.
                                        if(shotType != 0 && this.velocity[5] > 0 && this.playerVars[0] != 15)
                                        {
                                            this.playerVars[0]++;
                                            this.hitFlag = true;
                                        }
                                    }
                                } else
                                {
                                    // During a swing only the countdown runs. A dive also slides
                                    // the player 3 units per tick, kept within ±37.
                                    if(this.playerVars[2] == 5)
                                    {
                                        if(!this.facingLeft)
                                        {
                                            this.ballPos[0] += 3;
                                            if(this.ballPos[0] > 37)
                                            {
                                                this.ballPos[0] = 37;
                                            }
                                        } else
                                        {
                                            this.ballPos[0] -= 3;
                                            if(this.ballPos[0] < -37)
                                            {
                                                this.ballPos[0] = -37;
                                            }
                                        }
                                    }
                                    this.playerVars[3]--;
                                    if(this.playerVars[3] == 0)
                                    {
                                        this.playerVars[2] = 0;
                                    }
                                }
                                // playerVars[4] counts ticks since the opponent last moved. Any
                                // move below resets it, and the return logic reads it.
                                this.playerVars[4]++;
                                // The opponent steps toward its target by at most ballPos[8] units
                                // per tick. For example, at level 0 the limit is 2, so going from
                                // x 3 to a target of 10 takes four ticks: 5, 7, 9, 10.
                                if(this.ballPos[2] != this.targetPos[1])
                                {
                                    int step = Math.abs(this.targetPos[1] - this.ballPos[2]);
                                    if(step > this.ballPos[8])
                                    {
                                        step = this.ballPos[8];
                                    }
                                    if(this.ballPos[2] < this.targetPos[1])
                                    {
                                        this.ballPos[2] += step;
                                    } else
                                    {
                                        this.ballPos[2] -= step;
                                    }
                                    this.playerVars[4] = 0;
                                }
                                if(this.ballPos[3] != this.targetPos[2])
                                {
                                    int step = Math.abs(this.targetPos[2] - this.ballPos[3]);
                                    if(step > this.ballPos[9])
                                    {
                                        step = this.ballPos[9];
                                    }
                                    // Moving toward the net while the player is mid-swing drops
                                    // the player's charge. At level 2 the opponent backs away from
                                    // the net at half speed.
                                    if(this.ballPos[3] < this.targetPos[2])
                                    {
                                        if(this.playerVars[1] != 0)
                                        {
                                            this.serveState = 0;
                                            this.aimState = 0;
                                        }
                                        this.ballPos[3] += step;
                                    } else
                                    if(shotData[0] != 2)
                                    {
                                        this.ballPos[3] -= step;
                                    } else
                                    {
                                        this.ballPos[3] -= step / 2;
                                    }
                                    this.playerVars[4] = 0;
                                }
                                // The opponent is kept within x ±27 and depth -5 to 39.
                                if(this.ballPos[2] > 27)
                                {
                                    this.ballPos[2] = 27;
                                } else
                                if(this.ballPos[2] < -27)
                                {
                                    this.ballPos[2] = -27;
                                }
                                if(this.ballPos[3] > 39)
                                {
                                    this.ballPos[3] = 39;
                                } else
                                if(this.ballPos[3] < -5)
                                {
                                    this.ballPos[3] = -5;
                                }
                                // The opponent can return only a live ball travelling toward it
                                // whose depth is within its reach window.
                                if(this.playerVars[6] == 0 && this.velocity[5] < 0 && this.ballPos[3] < this.ballPos[6] + 2 && this.ballPos[3] > this.ballPos[6] - 5)
                                {
                                    // A full-power overhead from the player is returned only by
                                    // the level-2 opponent, and only when it moved this tick.
                                    if(this.playerVars[1] == 3 && this.playerVars[0] == 15)
                                    {
                                        if(shotData[0] == 2 && this.playerVars[4] != 0)
                                        {
                                            setupDriveShot();
                                        }
                                    } else
                                    if(this.ballPos[2] > this.ballPos[4] - 10 && this.ballPos[2] < this.ballPos[4] + 10 && this.ballPos[5] > -35)
                                    {
                                        // Shot choice by level. Each branch calls setupSoftShot,
                                        // setupSmashShot or setupDriveShot depending on the
                                        // player's power, depth and last shot kind, and on how
                                        // long the opponent has stood still.
                                        switch(shotData[0])
                                        {
                                        case 0:
                                            if(this.playerVars[4] > 2 && this.playerVars[0] < 3 && this.velocity[3] == 0)
                                            {
                                                setupSmashShot();
                                            } else
                                            if(this.playerVars[1] == 9 && this.playerVars[0] < 8)
                                            {
                                                setupSoftShot();
                                            } else
                                            if(this.playerVars[0] < 13 || this.playerVars[4] == 0)
                                            {
                                                setupDriveShot();
                                            }
                                            break;

                                        case 2:
                                            if(this.playerVars[1] != 4 && this.playerVars[0] >= 3 || this.playerVars[4] < 3)
                                            {
                                                if(this.ballPos[1] > 55 && this.playerVars[0] < 13)
                                                {
                                                    setupSoftShot();
                                                } else
                                                {
                                                    setupDriveShot();
                                                }
                                            } else
                                            {
                                                setupSmashShot();
                                            }
                                            break;

                                        case 1:
                                            if(this.playerVars[1] != 4 && this.playerVars[0] >= 3 || this.playerVars[4] < 3)
                                            {
                                                if(this.playerVars[1] != 4 && this.playerVars[0] > 5 || this.playerVars[4] < 2)
                                                {
                                                    if(this.ballPos[1] > 55 && this.playerVars[0] < 7 && this.playerVars[4] > 2)
                                                    {
                                                        setupSoftShot();
                                                    } else
                                                    if(this.ballPos[1] > 55 && this.playerVars[0] < 10)
                                                    {
                                                        setupSoftShot();
                                                    } else
                                                    {
                                                        setupDriveShot();
                                                    }
                                                } else
                                                {
                                                    setupSmashShot();
                                                }
                                            } else
                                            {
                                                setupSmashShot();
                                            }
                                            break;

                                        default:
                                            break;
                                        }
                                    }
                                }
                            }
                            // Both the serve path and the rally path project the three x values
                            // for drawing.
                            this.screenPos[0] = this.ballPos[0] + (this.ballPos[0] * this.ballPos[1]) / 128;
                            this.screenPos[1] = this.ballPos[2] + (this.ballPos[2] * this.ballPos[3]) / 128;
                            this.screenPos[2] = this.ballPos[4] + (this.ballPos[4] * this.ballPos[6]) / 128;
                            break;

                        default:
                            break;
                        }
                    }
                    break;
                }

                // Pause branch, reached by the left soft key or a due pauseRequested. The key
                // flags are cleared so a held soft key does not toggle pause again on the next
                // tick.
                this.timers[3] = System.currentTimeMillis();
                if(!this.pauseRequested)
                {
                    this.paused = !this.paused;
                    this.serveState = 0;
                    this.aimState = 0;
                    this.keyFlags = 0;
                    this.pressedKeys = 0;
                }

                // The left label shows the resume word while paused and the pause word while
                // playing.
                this.pauseRequested = false;
                if(this.paused)
                {
                    if(language == 0)
                    {
                        this.pauseLabel = "Jogar";
                    } else
                    {
                        this.pauseLabel = "Jugar";
                    }
                } else
                {
                    this.pauseLabel = "Pausa";
                }
                // The next tick is held back by about 400 ms after a pause toggle.
                this.timers[0] = System.currentTimeMillis() + 400L;
                break;
            }
            if(!this.running)
            {
                break;
            }
            // On even ticks, when saving is enabled and a code is pending, the code is moved into
            // shotData[1] under writeLock and the slot is marked empty again.
            if((this.timers[2] & 1L) == 0L && saveEnabled && shotData[2] != Byte.MAX_VALUE)
            {
                while(this.readLock) 
                {
                    sleepBriefly();
                }
                this.writeLock = true;
                while(this.readLock) 
                {
                    sleepBriefly();
                }
                shotData[1] = shotData[2];
                shotData[2] = Byte.MAX_VALUE;
                this.writeLock = false;
            }
            // timers[2] is the tick count. Its low bits also drive the opponent's serve delay and
            // pacing direction in resetPositions.
            this.timers[2]++;
            this.repaintPending = true;
            repaint();
            // The game thread waits here until paintScene or paint clears repaintPending.
            while(this.repaintPending) 
            {
                sleepBriefly();
            }
        }
        midlet.terminate();
    }

    /**
     * Credits the prize for the opponent level reached, then returns to the title. Levels 1, 2 and
     * 3 add 1, 5 and 15, capped at 65535. For example, 65530 plus 15 gives 65535. A total already
     * at the cap is neither changed nor saved. The next tick is delayed 400 ms.
     */
    private void returnToTitle()
    {
        if(shotData[0] != 0)
        {
            if(money != 65535)
            {
                byte bonus[] = {
                    1, 5, 15
                };
                if(money + bonus[shotData[0] - 1] < 65535)
                {
                    money += bonus[shotData[0] - 1];
                } else
                {
                    money = 65535;
                }
                saveRecord();
            }
            shotData[0] = 0;
        }
        stateVars[2] = 0;
        stateVars[0] = 1;
        stateVars[1] = 0;
        timers[0] = System.currentTimeMillis() + 400L;
        System.gc();
    }

    /**
     * Starts a new game: clears the serve charge, sets the opponent's speed limits for its level
     * (x/depth per tick of 2/1, 1/1 and 4/2 for levels 0, 1 and 2), and zeroes the point scores.
     */
    private void prepareServe()
    {
        serveState = 0;
        holdMode = false;
        switch(shotData[0])
        {
        case 0:
            ballPos[8] = 2;
            ballPos[9] = 1;
            break;

        case 1:
            ballPos[8] = 1;
            ballPos[9] = 1;
            break;

        case 2:
            ballPos[8] = 4;
            ballPos[9] = 2;
            break;
        }
        
        // serveRight is set true so that resetPositions flips it, making every game's first point
        // start with serveRight false.
        serveRight = true;
        this.scoreCounts[1] = this.scoreCounts[0] = 0;
        resetPositions();
    }

    /**
     * Places both players and the ball for the next point. Serving alternates by games played: an
     * even total of games means the player serves (phase 6), an odd total means the opponent
     * serves (phase 10).
     */
    private void resetPositions()
    {
        setPendingState(0);
        if(serveRight)
        {
            serveRight = false;
        } else
        {
            serveRight = true;
        }
        scoreCounts[4] = 0;
        this.playerVars[1] = this.playerVars[3] = 0;
        if(!this.serveRight)
        {
            this.ballPos[0] = 20;
        } else
        {
            this.ballPos[0] = -20;
        }
        this.ballPos[1] = 90;
        this.playerVars[0] = 0;
        this.hitFlag = false;
        // The opponent stands at the mirror x of the player, on its own baseline at depth -5.
        this.ballPos[2] = (byte)(-this.ballPos[0]);
        this.ballPos[3] = -5;
        this.velocity[1] = -3072;
        if(((this.scoreCounts[2] + this.scoreCounts[3]) & 1) == 0)
        {
            this.playerVars[2] = 6;
            this.serveState = 0;
            this.velocity[0] = this.ballPos[0] - 5 << 8;
            this.velocity[2] = this.ballPos[1] - 1 << 8;
            this.velocity[4] = 1;
        } else
        {
            // The opponent's serve delay is 12 + (tick & 7)*2. For example, tick 13 gives 13 & 7 =
            // 5, so 22 ticks. Bit 3 of the tick sets the direction it paces first.
            this.stateVars[6] = (byte)(12L + (this.timers[2] & 7L) * 2L);
            if((this.timers[2] & 8L) == 0L)
            {
                this.opponentMovingLeft = false;
            } else
            {
                this.opponentMovingLeft = true;
            }
            ballServed = true;
            this.playerVars[2] = 10;
            this.velocity[0] = this.ballPos[2] - 5 << 8;
            this.velocity[2] = this.ballPos[3] - 1 << 8;
            this.velocity[4] = 0;
        }
        this.ballPos[4] = (byte)(this.velocity[0] >> 8);
        this.ballPos[5] = (byte)(this.velocity[1] >> 8);
        this.ballPos[6] = (byte)(this.velocity[2] >> 8);
        this.velocity[3] = 0;
        this.velocity[5] = 0;
        this.playerVars[5] = this.playerVars[6] = 0;
        this.paused = false;
        this.timers[0] = System.currentTimeMillis() + 400L;
        // Slots 12 to 15 are reset to -127 and slots 17 to 20 to 0.
        for(stepCount = 0; stepCount < 4; stepCount++)
        {
            this.ballPos[stepCount + 12] = -127;
            this.ballPos[stepCount + 17] = 0;
        }

        this.screenPos[0] = this.ballPos[0] + (this.ballPos[0] * this.ballPos[1]) / 128;
        this.screenPos[1] = this.ballPos[2] + (this.ballPos[2] * this.ballPos[3]) / 128;
        this.screenPos[2] = this.ballPos[4] + (this.ballPos[4] * this.ballPos[6]) / 128;
    }

    /**
     * Finds where the ball will land by stepping copies of the ball's position forward with
     * gravity of 96 per tick until the height reaches the ground. The resulting x and depth, in
     * whole units, become the opponent's target. velocity itself is not changed.
     */
    private void predictLanding()
    {
        int searching = 1;
        this.targetPos[1] = this.velocity[0];
        int height = this.velocity[1];
        this.targetPos[2] = this.velocity[2];
        int fallSpeed;
        // The loop ends because the fall speed grows by 96 each pass, so the height always reaches
        // 0.
        for(fallSpeed = this.velocity[4]; searching != 0;)
        {
            this.targetPos[1] += this.velocity[3];
            this.targetPos[2] += this.velocity[5];
            height += fallSpeed;
            fallSpeed += 96;
            if(height >= 0)
            {
                searching = 0;
            }
        }
        // After a player serve, the level-2 opponent aims two ticks further along the path.
        if(shotData[0] == 2 && this.playerVars[1] == 9)
        {
            this.targetPos[1] += this.velocity[3] * 2;
            this.targetPos[2] += this.velocity[5] * 2;
        }
        // The shift applies to the sum, so one more tick is added before converting to whole
        // units.
        this.targetPos[1] = this.targetPos[1] + this.velocity[3] >> 8;
        this.targetPos[2] = this.targetPos[2] + this.velocity[5] >> 8;
    }

    /**
     * Sends the player's hit toward the opponent. Holding left or right angles it so that, after
     * the ticks taken to reach depth 5, it has moved to about x+30 or x-30 in fixed point divided
     * by the step count. For example, player x 10 at depth 85 with depth speed -640 gives steps =
     * 80*256/-640 = -32, so left gives 40*256/-32 = -320 per tick.
     */
    private void hitBall()
    {
        int steps;
        // When the step count is 0, no sideways angle is applied.
        if((steps = ((this.ballPos[1] - 5) * 256) / this.velocity[5]) != 0)
        {
            if((this.pressedKeys & 0x2010) != 0)
            {
                velocity[3] = ((this.ballPos[0] + 30) * 256) / steps;
            } else
            if((this.pressedKeys & 0x4040) != 0)
            {
                velocity[3] = ((this.ballPos[0] - 30) * 256) / steps;
            } else
            {
                velocity[3] = 0;
            }
        } else
        {
            this.velocity[3] = 0;
        }
        // The ball starts just in front of the player. Holding up pushes that start toward the net
        // by power*192 in fixed point (power 8 gives 6 units), and holding down pushes it back by
        // power*128.
        this.velocity[2] = this.ballPos[1] - 1 << 8;
        if((this.pressedKeys & 0x1004) != 0)
        {
            this.velocity[2] -= this.playerVars[0] * 192;
        } else
        if((this.pressedKeys & 0x8100) != 0)
        {
            this.velocity[2] += this.playerVars[0] * 128;
        }
        // Bounce count and opponent target are reset for the new flight. The game thread then
        // pauses 60 ms on every hit.
        this.playerVars[5] = 0;
        predictLanding();
        try
        {
            Thread.sleep(60L);
        }
        catch(InterruptedException interruptedexception) { }
    }

    /**
     * Counts the ticks until the ball's depth, stepped by velocity[5], passes the player's depth.
     * It moves velocity[2] as it counts, and it ends only when velocity[5] is positive. Callers
     * set a positive depth speed before calling and reset velocity[2] afterwards.
     */
    private void countStepsToPlayer()
    {
        int i = 1;
        for(stepCount = 0; i != 0;)
        {
            velocity[2] += velocity[5];
            if(velocity[2] >> 8 > ballPos[1])
            {
                i = 0;
            } else
            {
                stepCount++;
            }
        }

    }

    /**
     * Fills in the opponent's return after a shot helper has set its depth speed and height. It
     * plays the hit sound, sets the vertical speed, then per level chooses a target x on the
     * player's side and divides the distance by the tick count from countStepsToPlayer to get the
     * sideways speed.
     */
    private void setupShot()
    {
        stopMusic();
        playMusic(3, 1);

        // Vertical speed depends on depth speed and on the opponent's depth. For example, a drive
        // (384) from depth -5 gives -1792 + 384 - 240 = -1648.
        velocity[4] = -1792 + velocity[5] - (3 - ballPos[3]) * 30;
        int targetX;
        switch(shotData[0])
        {
        case 0:
            // At level 0, an opponent that moved this tick, returning anything but a serve, aims
            // about 29 units (7424 >> 8) toward the side the player is not on, and hits a little
            // deeper.
            if(playerVars[4] == 0 && playerVars[1] != 9)
            {
                velocity[5] += 144;
                if(ballPos[0] < 0)
                {
                    targetX = -7424;
                } else
                {
                    targetX = 7424;
                }
                countStepsToPlayer();
                velocity[3] = (targetX - velocity[0]) / stepCount;
            } else
            {
                // Otherwise level 0 aims near the player, shifted by the player's depth. For
                // example, player depth 70 gives 15 + 2 = 17 units and a depth speed lowered by
                // 120.
                velocity[5] -= 160 - (ballPos[1] - 50) * 2;
                if(ballPos[0] > 0)
                {
                    targetX = (15 + (ballPos[1] - 50) / 10) << 8;
                } else
                {
                    targetX = -((15 - (ballPos[1] - 50) / 10) << 8);
                }
                countStepsToPlayer();
                velocity[3] = -((velocity[0] - (ballPos[0] << 8)) + targetX) / stepCount;
            }
            targetPos[1] = ballPos[2];
            targetPos[2] = 5;
            break;

        // Level 2 picks its target by shot kind: a smash (1792) goes 26 units across, a soft shot
        // (1024) goes 25 units across when the opponent has been still and the player's power is
        // low, and a drive at a player near the net (depth under 55) goes 15 units across.
        case 2:
            if(velocity[5] == 1792)
            {
                if(ballPos[0] > 0)
                {
                    targetX = -6656;
                } else
                {
                    targetX = 6656;
                }
            } else
            if(velocity[5] == 1024)
            {
                if(playerVars[4] >= 2 && playerVars[0] < 5)
                {
                    if(ballPos[0] > 0)
                    {
                        targetX = -6400;
                    } else
                    {
                        targetX = 6400;
                    }
                    if(ballPos[1] > 68)
                    {
                        velocity[5] -= 160;
                    } else
                    {
                        velocity[5] += 144;
                    }
                } else
                {
                    targetX = velocity[0];
                }
            } else
            if(ballPos[1] < 55)
            {
                if(ballPos[0] > 0)
                {
                    targetX = -3840;
                } else
                {
                    targetX = 3840;
                }
                velocity[5] += 144;
            } else
            {
                targetX = 0;
            }
            countStepsToPlayer();
            velocity[3] = (targetX - velocity[0]) / stepCount;
            break;

        // Level 1 takes 144 off smashes and soft shots and aims them 25 units away from the player
        // when the player is weak or the opponent has been still. Other returns go to the centre,
        // and its own target becomes the centre at its current depth.
        case 1:
            if(velocity[5] == 1792)
            {
                velocity[5] -= 144;
                if(playerVars[0] < 3)
                {
                    if(ballPos[0] < 0)
                    {
                        targetX = ballPos[0] + 25 << 8;
                    } else
                    {
                        targetX = ballPos[0] - 25 << 8;
                    }
                } else
                {
                    targetX = velocity[0];
                }
            } else
            if(velocity[5] == 1024)
            {
                velocity[5] -= 144;
                if(playerVars[4] >= 2)
                {
                    if(ballPos[0] < 0)
                    {
                        targetX = ballPos[0] + 25 << 8;
                    } else
                    {
                        targetX = ballPos[0] - 25 << 8;
                    }
                } else
                {
                    targetX = velocity[0];
                }
            } else
            {
                if(playerVars[4] > 2 && ballPos[1] < 55)
                {
                    velocity[5] += 144;
                }
                targetX = 0;
            }
            countStepsToPlayer();
            velocity[3] = (targetX - velocity[0]) / stepCount;
            targetPos[1] = 0;
            targetPos[2] = ballPos[3];
            break;
        }
        // Resets the start depth that countStepsToPlayer moved, to 4 units in front of the
        // opponent, and clears the player's power, hitFlag and bounce count for the new flight.
        velocity[2] = ballPos[3] + 4 << 8;
        playerVars[0] = 0;
        hitFlag = false;
        playerVars[5] = 0;
    }

    /**
     * The three shot helpers set the depth speed and height that setupShot branches on: 1024 for
     * soft, 1792 for smash, 384 for drive. The drive gets an extra 144 after setupShot.
     */
    private void setupSoftShot()
    {
        velocity[5] = 1024;
        velocity[1] = -3584;
        setupShot();
    }

    private void setupSmashShot()
    {
        velocity[5] = 1792;
        velocity[1] = -4096;
        setupShot();
    }

    private void setupDriveShot()
    {
        velocity[5] = 384;
        velocity[1] = -4608;
        setupShot();
        velocity[5] += 144;
    }

    /**
     * Clears the fixed 240 by 320 area, shifts drawing 20 pixels down, and delegates to
     * paintScene. If drawing throws, repaintPending is cleared here so the game thread is not left
     * waiting.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        g.translate(0, 20);

        try
        {
            paintScene(g);
        }
        catch(Exception e)
        {
            System.out.println("draw error");
            repaintPending = false;
        }
    }

    /**
     * Loads the first logo image once and draws it centred on white. Each call then sleeps 300 ms
     * on the paint thread while the game thread waits for the frame.
     */
    private void drawSegaLogo()
    {
        try
        {
            if(logo == null)
            {
                logo = Image.createImage("/sega.png");
            }
        }
        catch(Exception e)
        {
        }
        gfx.setColor(0xffffff);
        gfx.fillRect(0, 0, 240, 280);
        gfx.drawImage(logo, 120, 100, Graphics.TOP | Graphics.HCENTER);
        try
        {
            Thread.sleep(300L);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * When a logo image is already loaded, replaces it with the second splash image before drawing
     * it the same way.
     */
    private void drawTtLogo()
    {
        try
        {
            if(logo != null)
            {
                logo = Image.createImage("/ttmobile.png");
            }
        }
        catch(Exception e)
        {
        }
        gfx.setColor(0xffffff);
        gfx.fillRect(0, 0, 240, 280);
        gfx.drawImage(logo, 120, 90, Graphics.TOP | Graphics.HCENTER);
        try
        {
            Thread.sleep(300L);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Adds to the load percentage and draws the loading text and bar. The bar is 180 pixels at
     * 100%, so 60% fills 108. The steps add 20, 40, 60 and 100, giving 20, 60, then 100 twice
     * after capping.
     */
    private void advanceLoading(int amount)
    {
        loadPercent += amount;
        if(loadPercent > 100)
        {
            loadPercent = 100;
        }
        gfx.setColor(0xffffff);
        gfx.fillRect(0, 0, 240, 280);
        gfx.setColor(0);
        if(language == 0)
        {
            gfx.drawString(ptTexts[0], 120, 130, Graphics.TOP | Graphics.HCENTER);
        } else
        {
            gfx.drawString(esTexts[0], 120, 130, Graphics.TOP | Graphics.HCENTER);
        }
        gfx.fillRect(28, 150, 182, 20);
        gfx.setColor(0xff8040);
        gfx.fillRect(29, 151, (180 * loadPercent) / 100, 18);
    }

    /**
     * Draws the screen chosen by stateVars[0]*2 + stateVars[1]. Loading is 0 or 1, the title is 2
     * or 3, the match is 4 or 5, and the language menu is 218; state 108 gives 216, which draws
     * nothing. It clears repaintPending at the end so the game loop can run the next tick.
     */
    private synchronized void paintScene(Graphics g)
    {
        gfx = g;
        gfx.setColor(255, 255, 255);
        if(loading)
        {
            gfx.fillRect(0, 0, 240, 320);
        } else
        {
            g.setFont(font);
            frameCounter++;
            switch(stateVars[0] * 2 + stateVars[1])
            {
            default:
                break;

            // The loading steps advance one per frame: first logo, second logo, 20%, index table,
            // image loading, then the title.
            case 0:
                switch(stateVars[7])
                {
                case 0:
                    drawSegaLogo();
                    // The counter is checked before it is incremented, so each logo is drawn on 12
                    // frames.
                    if(splashTicks > 10)
                    {
                        stateVars[7]++;
                    }
                    splashTicks++;
                    break;

                case 1:
                    drawTtLogo();
                    if(ttSplashTicks > 10)
                    {
                        stateVars[7]++;
                    }
                    ttSplashTicks++;
                    break;

                case 2:
                    advanceLoading(20);
                    stateVars[7]++;
                    break;

                case 3:
                    try
                    {
                        initImageIndex();
                    }
                    catch(Exception exception) { }
                    stateVars[7]++;
                    advanceLoading(40);
                    break;

                case 4:
                    // Loading stops at the first slot that already has an image, and slots that
                    // fail to load stay null for drawSpriteAt to retry.
                    for(int i = 0; sprites[i] == null && i < 46; i++)
                    {
                        try
                        {
                            sprites[i] = Image.createImage((new StringBuffer()).append("/").append(imageNames[i]).toString());
                        }
                        catch(Exception exception) { }
                    }


                    stepCount = 0;
                    stateVars[7]++;
                    advanceLoading(60);
                    break;

                case 5:
                    // returnToTitle sets state 1 with sub-state 0, and the increment here makes it
                    // 1, so the next frame draws case 3.
                    returnToTitle();
                    advanceLoading(100);
                    stateVars[1]++;
                    break;
                }
                break;

            case 1:
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, 240, 320);
                if(noData)
                {
                    gfx.drawString("NoData", 48, 64, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    gfx.setColor(255, 0, 0);
                    gfx.fillRect(6, 81, (108 * stepCount) / 110, 8);
                    gfx.setColor(0, 0, 255);
                    gfx.drawRect(5, 80, 109, 9);
                }
                break;

            // The first match frame bumps the sub-state and then draws the same screen as case 5.
            case 4:
                stateVars[1]++;

            case 5:
                // Court background, followed by the pause or resume label and the title label on
                // the bottom corners.
                drawSprite(52, 0, 0);
                gfx.setColor(255, 255, 255);
                gfx.drawString(pauseLabel, 5, 280, Graphics.BOTTOM | Graphics.LEFT);
                if(language == 0)
                {
                    gfx.drawString(ptTexts[4], 235, 280, Graphics.BOTTOM | Graphics.RIGHT);
                } else
                {
                    gfx.drawString(esTexts[4], 235, 280, Graphics.BOTTOM | Graphics.RIGHT);
                }
                ballDrawn = false;
                if(stateVars[3] != 8)
                {
                    // Layering by depth. The ball is drawn before the opponent when it is behind
                    // the opponent, and before the net when its depth is under 45.
                    if(ballPos[6] < ballPos[3] + 7)
                    {
                        drawBall();
                    }
                    // The opponent sprite is chosen by depth and level. For example, level 1 at
                    // depth 30 gives 26 + 3 = 29, which drawSprite maps to slot 13.
                    if(ballPos[3] < 12)
                    {
                        ballPos[17] = 28;
                    } else
                    if(ballPos[3] < 24)
                    {
                        ballPos[17] = 27;
                    } else
                    {
                        ballPos[17] = 26;
                    }
                    drawSprite(ballPos[17] + shotData[0] * 3, screenPos[1] + 60 - 7, ballPos[3] + 7);
                    if(ballPos[6] < 45 && !ballDrawn)
                    {
                        // The hit sound for the opponent's serve plays on the first frame the ball
                        // is drawn in front of the net after a serve.
                        if(ballServed)
                        {
                            stopMusic();
                            playMusic(3, 1);
                            ballServed = false;
                        }
                        drawBall();
                    }
                }
                drawSprite(53, 17, 50);
                if(stateVars[3] != 8)
                {
                    // The ball is drawn before the player when it is behind the player.
                    if(ballPos[6] < ballPos[1] + 7 && !ballDrawn)
                    {
                        drawBall();
                    }
                    int px = screenPos[0] + 60;
                    int py = ballPos[1];
                    int depth = 0;
                    // The player's swing sprites 35 to 43 come in three sets chosen by depth. For
                    // example, depth 60 adds 6, so sprite 41 is used.
                    if(ballPos[1] < 65)
                    {
                        depth = 6;
                    } else
                    if(ballPos[1] < 75)
                    {
                        depth = 3;
                    }
                    // Animation by player phase: 0 standing, 1 walking, 2 low hit, 3 overhead, 4
                    // aimed hit, 5 dive, 6 and 10 waiting to serve, 7 and 8 toss, 9 strike.
                    switch(playerVars[2])
                    {
                    default:
                        break;

                    case 0:
                        int offset;
                        if(!facingLeft)
                        {
                            offset = 2;
                        } else
                        {
                            offset = -10;
                        }
                        // While standing, the swing sprite bobs 0 to 2 units, changing every 4
                        // frames.
                        drawSprite(35 + depth, px + offset, py + (frameCounter >> 2) % 3 + 4);
                        drawStandingPlayer();
                        break;

                    case 5:
                        if(!facingLeft)
                        {
                            offset = 8;
                        } else
                        {
                            offset = -18;
                        }
                        drawSprite(36 + depth, px + offset, py);
                        if(!facingLeft)
                        {
                            drawSprite(8, px - 11, py + 5);
                        } else
                        {
                            drawSprite(9, px - 8, py + 5);
                        }
                        break;

                    case 1:
                        if(!facingLeft)
                        {
                            drawSprite(35 + depth, px + 9, py + 5);
                            if((frameCounter & 2) == 0)
                            {
                                drawSprite(4, px - 8, py + 5);
                            } else
                            {
                                drawSprite(5, px - 8, py + 5);
                            }
                        } else
                        {
                            drawSprite(35 + depth, px - 17, py + 5);
                            if((frameCounter & 2) == 0)
                            {
                                drawSprite(6, px - 10, py + 5);
                            } else
                            {
                                drawSprite(7, px - 10, py + 5);
                            }
                        }
                        break;

                    case 2:
                        if(!facingLeft)
                        {
                            offset = 0;
                        } else
                        {
                            offset = -8;
                        }
                        drawSprite(36 + depth, px + offset, py + 4);
                        drawStandingPlayer();
                        break;

                    case 3:
                        if(!facingLeft)
                        {
                            offset = 0;
                        } else
                        {
                            offset = -8;
                        }
                        drawSprite(37 + depth, px + offset, py - 10);
                        drawStandingPlayer();
                        break;

                    case 4:
                        if(!facingLeft)
                        {
                            offset = 0;
                        } else
                        {
                            offset = -8;
                        }
                        drawSprite(36 + depth, px + offset, py + 4);
                        drawStandingPlayer();
                        break;

                    case 6:
                    case 10:
                        drawSprite(36, px - 15, py + 6);
                        facingLeft = true;
                        drawStandingPlayer();
                        break;

                    case 7:
                    case 8:
                        drawSprite(35, px - 8, py - 6);
                        drawStandingPlayer();
                        break;

                    case 9:
                        drawSprite(37, px - 8, py - 6);
                        drawStandingPlayer();
                        break;
                    }
                    if(!ballDrawn)
                    {
                        drawBall();
                    }
                }
                // Bottom bar and power meter, 5 + power*7 units wide. Full power 15 gives 110
                // units, which is 220 pixels.
                drawSprite(54, 0, 115);
                setColor(255, 0, 0);
                fillScaledRect(5, 118, 5 + playerVars[0] * 7, 3);
                // Phases 5, 8 and 9 get a framed panel with a 26 by 8 grid behind their glyph
                // text.
                if(stateVars[3] > 1 && stateVars[3] != 3 && stateVars[3] != 2)
                {
                    setColor(255, 127, 1);
                    fillScaledRect(3, 5, 114, 41);
                    setColor(0, 0, 0);
                    fillScaledRect(5, 7, 110, 37);
                    setColor(89, 89, 89);
                    for(int row = 0; row < 8; row++)
                    {
                        for(int col = 0; col < 26; col++)
                        {
                            drawOutline(7 + col * 4, 9 + row * 4, 4, 4);
                        }

                    }

                    setColor(255, 242, 0);
                }
                // Each overlay phase draws its own content over the court.
                switch(stateVars[3])
                {
                default:
                    break;

                case 1:
                    drawSprite(44, 0, targetPos[0] - 64);
                    break;

                case 2:
                    if(language == 0)
                    {
                        drawSprite(60, 3, 4);
                    } else
                    {
                        drawSprite(61, 3, 4);
                    }
                    // These sounds are requested on every frame of the phase. playMusic returns
                    // early while the player is already started.
                    if(sfxEnabled)
                    {
                        playMusic(1, 1);
                    }
                    break;

                case 3:
                    if(scoreCounts[4] == 1) //win
                    {
                        if(language == 0)
                        {
                            drawSprite(57, 3, 4);
                        } else
                        {
                            drawSprite(59, 3, 4);
                        }
                        if(sfxEnabled)
                        {
                            playMusic(1, 1);
                        }
                    } else //lose
                    {
                        if(language == 0)
                        {
                            drawSprite(56, 3, 4);
                        } else
                        {
                            drawSprite(58, 3, 4);
                        }
                        if(sfxEnabled)
                        {
                            playMusic(0, 1);
                        }
                    }
                    break;

                case 5:
                    for(int glyph = 33; glyph < 37; glyph++)
                    {
                        drawGlyphAt(g, glyph);
                    }

                    break;

                case 8:
                    for(int glyph = 17; glyph < 22; glyph++)
                    {
                        drawGlyphAt(g, glyph);
                    }

                    // After the intro banner glyphs, one dot pattern is drawn at x 84 from offset
                    // (level+1)*3, that is 3, 6 or 9, followed by the player face, a separator and
                    // the opponent's face for its level.
                    drawGlyph(84, (1 + shotData[0]) * 3);
                    drawSprite(45, 15, 65);
                    drawSprite(51, 50, 50);
                    drawSprite(46 + shotData[0], 75, 65);
                    break;

                case 9:
                    // The point overlay shows the game-won glyphs with the winner's face, the 3-3
                    // glyphs, or both point scores as digits with a marker sprite for each side's
                    // games won.
                    if(scoreCounts[4] != 0)
                    {
                        for(int glyph = 22; glyph < 27; glyph++)
                        {
                            drawGlyphAt(g, glyph);
                        }

                        int face = 45;
                        if(scoreCounts[4] != 1)
                        {
                            face = 46 + shotData[0];
                        }
                        drawSprite(face, 45, 50);
                    } else
                    if(scoreCounts[0] == 3 && scoreCounts[1] == 3)
                    {
                        for(int glyph = 27; glyph < 32; glyph++)
                        {
                            drawGlyphAt(g, glyph);
                        }

                    } else
                    {
                        drawScoreDigit(g, scoreCounts[0], 0);
                        drawGlyphAt(g, 32);
                        drawScoreDigit(g, scoreCounts[1], 60);
                        drawSprite(50, 12, 48);
                        drawSprite(50, 104, 48);
                        if(scoreCounts[2] == 0)
                        {
                            drawSprite(50, 5, 48);
                        } else
                        {
                            drawSprite(49, 5, 48);
                        }
                        if(scoreCounts[3] == 0)
                        {
                            drawSprite(50, 111, 48);
                        } else
                        {
                            drawSprite(49, 111, 48);
                        }
                    }
                    break;
                }
                // While paused, the help box is laid out again and drawn over the court on every
                // frame.
                if(paused)
                {
                    layoutHelpBox();
                    drawHelpBox();
                }
                break;

            // Language menu, shown when the locale is neither Spanish nor Portuguese.
            case 218:
                drawLanguageMenu(gfx);
                break;

            case 2:
                stateVars[1]++;
                // the title screen is drawn for both menu sub-states

            case 3:
                if(overlayShown)
                {
                    // The overlay text blinks by switching to white for two frames out of every
                    // four.
                    if((++stateVars[5] & 2) == 0)
                    {
                        setColor(255, 255, 255);
                    }
                    drawTextAt("?f?[?^?]????", 24, 78);
                } else
                {
                    drawSprite(52, 0, 0);
                    gfx.setColor(255, 255, 255);
                    if(language == 0)
                    {
                        gfx.drawString(ptTexts[1], 235, 280, Graphics.BOTTOM | Graphics.RIGHT);
                        gfx.drawString((new StringBuffer()).append(ptTexts[2]).append(soundEnabled ? "Ligado" : "Desligado").toString(), 5, 280, Graphics.BOTTOM | Graphics.LEFT);
                        pauseLabel = ptTexts[5];
                    } else
                    {
                        gfx.drawString(esTexts[1], 235, 280, Graphics.BOTTOM | Graphics.RIGHT);
                        gfx.drawString((new StringBuffer()).append(esTexts[2]).append(soundEnabled ? "Encendido" : "Apagado").toString(), 5, 280, Graphics.BOTTOM | Graphics.LEFT);
                        pauseLabel = esTexts[5];
                    }
                    drawSprite(53, 17, 50);
                    drawSprite(55, 15, 5);
                    gfx.setColor(0xfff568);
                    if(language == 0)
                    {
                        gfx.drawString(ptTexts[3], 120, 145, Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        gfx.drawString(esTexts[3], 120, 145, Graphics.TOP | Graphics.HCENTER);
                    }
                    // The prize is drawn with four zeros appended, so a saved 16 shows as "$
                    // 160000".
                    if(stateVars[2] == 0)
                    {
                        if(money == 0)
                        {
                            gfx.drawString("$ 0", 120, 174, Graphics.TOP | Graphics.HCENTER);
                        } else
                        {
                            gfx.drawString((new StringBuffer()).append("$ ").append(money).append("0000").toString(), 120, 174, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else
                    {
                        gfx.drawString(scoreText, 120, 169, Graphics.TOP | Graphics.HCENTER);
                    }
                    gfx.setColor(0xffffff);
                    if(language == 0)
                    {
                        gfx.drawString("Pressione 5/OK", 120, 225, Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        gfx.drawString("Presione 5/OK", 120, 225, Graphics.TOP | Graphics.HCENTER);
                    }
                    gfx.drawString("(C)Acme", 120, 242, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
        }
        // The debug panel shows the help box's top, bottom, height and right edge.
        if(debugMode)
        {
            gfx.setColor(0xff0000);
            gfx.fillRect(0, 0, 50, 60);
            gfx.setColor(125, 255, 60);
            gfx.drawString(String.valueOf(boxTop), 5, 0, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(String.valueOf(boxBottom), 5, 15, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(String.valueOf(boxHeight), 5, 30, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(String.valueOf(boxRight), 5, 45, Graphics.TOP | Graphics.LEFT);
        }
        // Releases the game thread that is waiting for this frame.
        repaintPending = false;
    }

    /**
     * Sizes the help box from the screen height. For example, 320 pixels gives margins 30 and 60,
     * a box from y 40 to 240 that is 204 high and 180 wide, and a wrap width of 166.
     */
    private void layoutHelpBox()
    {
        if(screenHeight >= 300)
        {
            marginX = 30;
            marginY = 60;
        } else
        if(screenHeight >= 200)
        {
            marginX = 15;
            marginY = 30;
        } else
        {
            marginX = 10;
            marginY = 20;
        }
        boxTop = marginY - 20;
        boxBottom = screenHeight - marginY - 20;
        boxLeft = marginX;
        boxRight = screenWidth - marginX;
        boxHeight = boxBottom - boxTop + 4;
        boxWidth = boxRight - boxLeft;
        lineGap = 3;
        // The line count leaves one line free for the "Pausa" heading. If the wrapped text is
        // shorter than that, the box shrinks to fit and shows just the wrapped lines.
        helpVisibleLines = boxHeight / (FontImage.getFontHeight() + lineGap) - 1;
        // The text is wrapped again on every call, using the current language's help text.
        helpLines = wrapText(helpTexts[language], boxWidth - 14);
        if(helpLines.length <= helpVisibleLines)
        {
            boxHeight = (FontImage.getFontHeight() + lineGap) * (helpLines.length + 1);
            helpVisibleLines = helpLines.length;
        }
    }

    /**
     * Draws the help box as three stacked rounded rectangles (white, black, green) with the
     * heading and the visible lines, each drawn twice as a dark copy under a light copy offset one
     * pixel up-left. It also handles scrolling with up and down, at most one line per 150 ms.
     */
    private void drawHelpBox()
    {
        gfx.setColor(0xffffff);
        gfx.fillRoundRect(boxLeft - 2, boxTop - 2, boxWidth + 4, boxHeight + 4, 5, 5);
        gfx.setColor(0);
        gfx.fillRoundRect(boxLeft - 1, boxTop - 1, boxWidth + 2, boxHeight + 2, 5, 5);
        gfx.setColor(48, 100, 87);
        gfx.fillRoundRect(boxLeft, boxTop, boxWidth, boxHeight, 5, 5);
        helpY = boxTop + 4;
        FontImage.drawString(gfx, "Pausa", screenWidth / 2, helpY, Graphics.TOP | Graphics.HCENTER, 0, 0, false);
        FontImage.drawString(gfx, "Pausa", screenWidth / 2 - 1, helpY - 1, Graphics.TOP | Graphics.HCENTER, 0xfdfdfd, 0xfdfdfd, false);
        helpY += FontImage.getFontHeight() + lineGap;
        // Lines are drawn from helpScroll onward, one font height plus lineGap apart, starting one
        // line below the heading.
        for(int i = helpScroll; i < helpScroll + helpVisibleLines; i++)
        {
            FontImage.drawString(gfx, helpLines[i], screenWidth / 2, helpY, Graphics.TOP | Graphics.HCENTER, 0, 0, false);
            FontImage.drawString(gfx, helpLines[i], screenWidth / 2 - 1, helpY - 1, Graphics.TOP | Graphics.HCENTER, 0xfdfdfd, 0xfdfdfd, false);
            helpY += FontImage.getFontHeight() + lineGap;
        }

        if(helpLines.length > helpVisibleLines)
        {
            if(((pressedKeys & 0x8000) != 0 || (pressedKeys & 0x100) != 0) && helpScroll < helpLines.length - helpVisibleLines && System.currentTimeMillis() - lastScrollTime > 150L)
            {
                lastScrollTime = System.currentTimeMillis();
                helpScroll++;
            }
            if(((pressedKeys & 0x1000) != 0 || (pressedKeys & 4) != 0) && helpScroll > 0 && System.currentTimeMillis() - lastScrollTime > 150L)
            {
                lastScrollTime = System.currentTimeMillis();
                helpScroll--;
            }
            // Arrows show that more lines exist above or below the visible window.
            if(helpScroll > 0)
            {
                gfx.setColor(255, 255, 255);
                gfx.fillTriangle(boxRight - 12, boxTop + 10, boxRight - 8, boxTop + 6, boxRight - 4, boxTop + 10);
            }
            if(helpScroll < helpLines.length - helpVisibleLines)
            {
                gfx.setColor(255, 255, 255);
                gfx.fillTriangle(boxRight - 12, boxBottom - 10, boxRight - 8, boxBottom - 6, boxRight - 4, boxBottom - 10);
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth as measured by FontImage. A word ends at a
     * space, newline or carriage return; each word keeps its trailing space. A line is emitted
     * when the next word would reach maxWidth, at a newline, and at the end of the text. A null
     * text gives null.
     */
    private static String[] wrapText(String text, int maxWidth)
    {
        if(text == null)
        {
            return null;
        }
        Vector vector = new Vector();
        StringBuffer lineBuffer = new StringBuffer();
        StringBuffer wordBuffer = new StringBuffer();
        int lineWidth = 0;
        int length = text.length();
        for(int l = 0; l < length; l++)
        {
            char c;
            if((c = text.charAt(l)) != '\n' && c != '\r')
            {
                wordBuffer.append(c);
            }
            // A word still being built on an empty line is cut once it alone grows wider than
            // maxWidth.
            if(c == ' ' || c == '\n' || c == '\r' || l == length - 1 || lineWidth == 0 && FontImage.stringWidth(wordBuffer.toString()) > maxWidth)
            {
                String word = wordBuffer.toString();
                wordBuffer.delete(0, wordBuffer.length());
                int wordWidth;
                if((wordWidth = FontImage.stringWidth(word)) + lineWidth >= maxWidth)
                {
                    vector.addElement(lineBuffer.toString());
                    lineBuffer.setLength(0);
                    lineWidth = 0;
                }
                lineBuffer.append(word);
                lineWidth += wordWidth;
                // A carriage return ends a word but not a line; only a newline or the end of the
                // text forces the line out.
                if(l == length - 1 || c == '\n')
                {
                    vector.addElement(lineBuffer.toString());
                    lineBuffer.setLength(0);
                    lineWidth = 0;
                }
            }
        }

        String lines[] = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    /**
     * Draws the player's body at the projected x. It faces according to facingLeft and alternates
     * between two frames every two steps, using bit 1 of the step counter.
     */
    private void drawStandingPlayer()
    {
        int x = screenPos[0] + 60;
        int y = ballPos[1];
        int spriteY = y + 5;
        if(!facingLeft)
        {
            if((ballPos[7] & 2) == 0)
            {
                drawSprite(2, x - 9, spriteY);
            }
            if((ballPos[7] & 2) == 2)
            {
                drawSprite(3, x - 9, spriteY);
            }
        } else
        {
            if((ballPos[7] & 2) == 0)
            {
                drawSprite(0, x - 9, spriteY);
            }
            if((ballPos[7] & 2) == 2)
            {
                drawSprite(1, x - 9, spriteY);
            }
        }
    }

    /**
     * Picks the ball size by depth (3 beyond 55, 2 beyond 30, else 1) and the shadow size by
     * height (one smaller above -20, two smaller above -35, never below 1). For example, depth 60
     * at height -25 gives ball 3 and shadow 2.
     */
    private void drawBall()
    {
        int size = 1;
        if(ballPos[6] > 55)
        {
            size = 3;
        } else
        if(ballPos[6] > 30)
        {
            size = 2;
        }
        int shadowSize;
        if(ballPos[5] > -20)
        {
            shadowSize = size;
        } else
        if(ballPos[5] > -35)
        {
            shadowSize = size - 1;
        } else
        {
            shadowSize = size - 2;
        }
        if(shadowSize <= 0)
        {
            shadowSize = 1;
        }
        setColor(0, 0, 0);
        // The ball's shadow sits on the ground at (x, depth). The ball itself is drawn higher by
        // ballPos[5], as a plus shape, black with a yellow centre. ballDrawn is set so the caller
        // draws the ball only once per frame.
        gfx.fillRect((screenPos[2] - shadowSize / 2 + 60) * 2 - 1, (ballPos[6] - shadowSize / 2 + 20) * 2, shadowSize + 2, shadowSize);
        gfx.fillRect((screenPos[2] - shadowSize / 2 + 60) * 2, (ballPos[6] - shadowSize / 2 + 20) * 2 - 1, shadowSize, shadowSize + 2);
        gfx.fillRect((screenPos[2] - size / 2 + 60) * 2 - 1, (ballPos[6] + ballPos[5] - size / 2 + 20) * 2, size + 2, size);
        gfx.fillRect((screenPos[2] - size / 2 + 60) * 2, (ballPos[6] + ballPos[5] - size / 2 + 20) * 2 - 1, size, size + 2);
        setColor(255, 255, 0);
        gfx.fillRect((screenPos[2] - size / 2 + 60) * 2, (ballPos[6] + ballPos[5] - size / 2 + 20) * 2, size, size);
        ballDrawn = true;
    }

    /**
     * Queues a state code for run to hand over at the end of an even tick. It only does so while
     * saving is enabled, and it waits for writeLock to clear both before and after raising
     * readLock.
     */
    private void setPendingState(int state)
    {
        if(saveEnabled)
        {
            while(this.writeLock) 
            {
                sleepBriefly();
            }
            this.readLock = true;
            while(this.writeLock) 
            {
                sleepBriefly();
            }
            shotData[2] = (byte)state;
            this.readLock = false;
        }
    }

    /**
     * Reads the flag byte, prize and start time from record 1 of the store. If opening the store
     * fails and leaves no store, defaults are set (sound and saving on, flags 3, prize 0) and
     * written at once. Other read failures leave the fields unchanged.
     */
    private void loadRecord()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("TennisData4", false);
            byte data[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
            savedFlags = datainputstream.read();
            money = datainputstream.readInt();
            startTime = datainputstream.readLong();
            datainputstream.close();
        }
        catch(Exception exception)
        {
            if(recordstore == null)
            {
                musicFlag = true;
                saveEnabled = true;
                savedFlags = 3;
                money = 0;
                startTime = System.currentTimeMillis();
                saveRecord();
            }
        }
    }

    /**
     * Writes the flag byte (bit 0 music, bit 1 saving), the prize and the start time as record 1.
     * An empty store, whose next record ID is still 1 or less, gets the record added; otherwise
     * record 1 is overwritten. Any failure is ignored.
     */
    private void saveRecord()
    {
        byte flags = 0;
        if(musicFlag)
        {
            flags = 1;
        }
        if(saveEnabled)
        {
            flags += 2;
        }
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.write(flags);
            dataoutputstream.writeInt(money);
            dataoutputstream.writeLong(startTime);
            dataoutputstream.close();
            byte data[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore("TennisData4", true);
            if(recordstore.getNextRecordID() <= 1)
            {
                recordstore.addRecord(data, 0, data.length);
            } else
            {
                recordstore.setRecord(1, data, 0, data.length);
            }
            recordstore.closeRecordStore();
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * Looks up a glyph's x and pattern offset in the pair table from entry 84. For example, glyph
     * 33 reads entries 150 and 151.
     */
    private void drawGlyphAt(Graphics g, int glyph)
    {
        glyph = glyph * 2 + 84;
        drawGlyph(glyphData[glyph++], glyphData[glyph]);
    }

    // Each data entry packs two rows of four dots; a glyph spans three entries
    private void drawGlyph(int x, int offset)
    {
        // Each glyph draw also clears serveState and aimState, so a charge started while an
        // overlay is shown is dropped.
        serveState = 0;
        aimState = 0;
        int left = 10;
        if(stateVars[3] == 5)
        {
            left = 15;
        }
        // Each entry's low four bits fill the lower dot row and its high four bits the upper row.
        // Bit 0 is the rightmost column. Dots are 3 units square on a 4-unit grid, drawn 10 units
        // in, or 15 during the fault overlay.
        for(int row = 0; row < 3; row++)
        {
            short bits = glyphData[offset + row];
            for(int bit = 0; bit < 4; bit++)
            {
                if((bits & 1 << bit) != 0)
                {
                    fillScaledRect(left + x + (3 - bit) * 4, 12 + (row * 2 + 1) * 4, 3, 3);
                }
                if((bits & 1 << bit + 4) != 0)
                {
                    fillScaledRect(left + x + (3 - bit) * 4, 12 + (row * 2 + 0) * 4, 3, 3);
                }
            }

        }

    }

    /**
     * drawScoreDigit draws a score digit as two glyphs. Digits 0, 2 and 3 share the right-hand part
     * drawn by case 9.
     */
    private void drawScoreDigit(Graphics g, int digit, int x)
    {
        // Digit 1 draws offsets 3 and 15, and digit 4 draws offsets 18 and 63, each placed 20
        // units apart. Digits other than 0 to 4 and 9 draw nothing.
        switch(digit)
        {
        case 0:
            drawGlyph(x, 0);
            drawScoreDigit(g, 9, x);
            break;

        case 1:
            drawGlyph(x, 3);
            drawGlyph(x + 20, 15);
            break;

        case 2:
            drawGlyph(x, 9);
            drawScoreDigit(g, 9, x);
            break;

        case 3:
            drawGlyph(x, 12);
            drawScoreDigit(g, 9, x);
            break;

        case 4:
            drawGlyph(x, 18);
            drawGlyph(x + 20, 63);
            break;

        case 9:
            drawGlyph(x + 20, 0);
            break;
        }
    }

    /**
     * Both rectangle helpers double every coordinate, matching the half-scale units the game logic
     * uses.
     */
    private final void drawOutline(int x, int y, int w, int h)
    {
        gfx.drawRect(x * 2, y * 2, w * 2, h * 2);
    }

    private final void fillScaledRect(int x, int y, int w, int h)
    {
        gfx.fillRect(x * 2, y * 2, w * 2, h * 2);
    }

    /**
     * Doubles the position and maps sprite numbers above 25 down by 16. For example, 53 draws slot
     * 37. The size reads afterwards have no effect on drawing.
     */
    private final void drawSprite(int index, int x, int y)
    {
        x *= 2;
        y *= 2;
        if(index > 25)
        {
            index -= 16;
        }
        drawSpriteAt(index, x, y);
        sprites[index].getWidth();
        sprites[index].getHeight();
    }

    /**
     * Converts a baseline y into a top y for drawString, one pixel lower.
     */
    private final void drawTextAt(String s, int x, int y)
    {
        y -= font.getBaselinePosition();
        y++;
        gfx.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private final void setColor(int r, int g, int b)
    {
        gfx.setColor(r, g, b);
    }

    /**
     * Fills the sprite index table with 0 to 45 in order and adds 46 to stepCount.
     */
    private void initImageIndex() throws Exception
    {
        for(int i = 0; i < 46; i++)
        {
            stepCount++;
            imageIndex[i] = (short)i;
        }
    }

    /**
     * Loads a sprite on first use when loading step 4 left it empty. If loading fails, drawImage
     * receives null.
     */
    private void drawSpriteAt(int index, int x, int y)
    {
        if(sprites[imageIndex[index]] == null)
        {
            try
            {
                sprites[imageIndex[index]] = Image.createImage((new StringBuffer()).append("/").append(imageNames[imageIndex[index]]).toString());
            }
            catch(IOException exception) { }
        }
        gfx.drawImage(sprites[imageIndex[index]], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Plays the track "/<track>.mid" when sound is on and no track is currently started. Any
     * previous player is stopped and closed first, and the new one plays loopCount times at volume
     * 60 of 100. In this class, tracks 0 and 1 follow a match loss or win, 2 starts a match, and 3
     * is a hit.
     */
    private static void playMusic(int track, int loopCount)
    {
        if(!TennisCanvas.soundEnabled)
        {
            return;
        }
        // A player that is already started is left alone, so a new track does not interrupt it.
        // Callers call stopMusic first when they want the new sound to play.
        if(TennisCanvas.midiPlayer != null && TennisCanvas.midiPlayer.getState() == Player.STARTED)
        {
            return;
        }

        try
        {
            if(TennisCanvas.midiPlayer != null)
            {
                TennisCanvas.midiPlayer.stop();
                TennisCanvas.midiPlayer.close();
                TennisCanvas.midiPlayer = null;
            }
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/" + track + ".mid");
            TennisCanvas.midiPlayer = Manager.createPlayer(
                is, "audio/midi");
            TennisCanvas.midiPlayer.realize();
            TennisCanvas.midiPlayer.prefetch();
            TennisCanvas.midiPlayer.setLoopCount(loopCount);
            VolumeControl vc = (VolumeControl) TennisCanvas.midiPlayer.
                getControl("VolumeControl");
            vc.setLevel(60);
            TennisCanvas.midiPlayer.start();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Stops the current player and releases its resources but keeps the object, so the next
     * playMusic sees it as not started and replaces it.
     */
    private static void stopMusic()
    {
        if(TennisCanvas.midiPlayer == null)
        {
            return;
        }
        try
        {
            TennisCanvas.midiPlayer.stop();
            TennisCanvas.midiPlayer.deallocate();
        }
        catch(Exception e)
        {
        }
    }

    private void detectLanguage()
    {
        String lang = System.getProperty("microedition.locale");
        // Only the first two letters of the locale are used. A missing or shorter locale, like
        // any locale other than es or pt, shows the language menu.
        lang = lang == null || lang.length() < 2 ? "" : lang.toLowerCase().substring(0, 2);
        if(lang.equals("es"))
        {
            // A known locale skips the menu; state 0 resumes loading.
            language = 1;
            stateVars[0] = 0;
        } else if(lang.equals("pt"))
        {
            language = 0;
            stateVars[0] = 0;
        } else
        {
            stateVars[0] = 109;
        }
    }

    /**
     * Up and down move the cursor and wrap between the two entries, clearing keys so one press
     * moves one step. The right soft key exits the app. The left soft key or fire confirms the
     * language and resumes loading.
     */
    private void updateLanguageMenu()
    {
        if((pressedKeys & 0x1000) != 0) //up
        {
            menuSelection--;
            if(menuSelection < 0)
            {
                menuSelection = 1;
            }
            keyFlags = 0;
            pressedKeys = 0;
        } else if((pressedKeys & 0x8000) != 0) //down
        {
            menuSelection++;
            if(menuSelection > 1)
            {
                menuSelection = 0;
            }
            keyFlags = 0;
            pressedKeys = 0;
        } else if((pressedKeys & 0x40000) != 0) //exit
        {
            running = false;
            saveRecord();
            midlet.terminate();
        } else if((pressedKeys & 0x20000) != 0 || ((pressedKeys & 0x10000) != 0)) //soft1/select
        {
            language = menuSelection;
            stateVars[0] = 0;
        }
    }

    /**
     * Draws both language names centred, with the selected one in blue between asterisks, and the
     * select and exit labels in the chosen entry's language. The names are centred with (width -
     * textWidth) >> 1, because subtraction binds tighter than the shift.
     */
    private static void drawLanguageMenu(Graphics g)
    {
        String[] LANGNAMES = {"Portugu\u00eas", "Espa\u00f1ol"};
        String[] HIGHLIGHTED = {"* Portugu\u00eas *", "* Espa\u00f1ol *"};
        String[] SELECT = {"Selec.", "Selec."};
        String[] EXIT = {"Sair", "Salir"};
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        int h = font.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = (screenHeight >> 1) - 40;
        g.setFont(font);
        // Draws language names.
        for(int i = 0; i < LANGNAMES.length; ++i)
        {
            String lang = LANGNAMES[i];
            String hl = HIGHLIGHTED[i];
            int wl = g.getFont().stringWidth(lang);
            int wh = g.getFont().stringWidth(hl);
            if(menuSelection == i)
            {
                g.setColor(0);
                highlighted = 1;
            } else
            {
                highlighted = 0;
            }
            if(highlighted == 1)
            {
                g.setColor(0x0000FF);
                g.drawString(hl, screenWidth - wh >> 1, y, 0);
            } else
            {
                g.setColor(0);
                g.drawString(lang, screenWidth - wl >> 1, y, 0);
            }
            y += h + 4;
        }
        g.setColor(0);
        g.fillRect(0, 280, 240, 40);
        g.drawString(SELECT[menuSelection], 4, 260, Graphics.TOP | Graphics.LEFT);
        g.drawString(EXIT[menuSelection],
                screenWidth - g.getFont().stringWidth(EXIT[menuSelection]) - 4,
                260, 0);
    }

}
