/*
 * Serves as the MIDlet entry point and menu controller for a backgammon app. startApp shows a
 * splash and loads the persisted settings and themes once. postSplash builds the menu canvas and
 * shows either a language picker or the main menu, and menuAction turns numeric menu commands into
 * screen changes, setting toggles or the start of a game. Most state lives in public or private
 * static fields that save writes to the BgSettings record store and loadSettings reads back. A
 * running game is held in gameContext, which blocks menu actions until returnToMenu clears it.
 */
package obmevex;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.AgentSettings;
import unnamed.BackgammonCanvas;
import unnamed.BackgammonGame;
import unnamed.Board;
import unnamed.BoardCanvas;
import unnamed.BoardStyle;
import unnamed.EquityStats;
import unnamed.FibsOptionsForm;
import unnamed.Game;
import unnamed.GameEngine;
import unnamed.GameStats;
import unnamed.Loader;
import unnamed.Localizer;
import unnamed.LoginScreen;
import unnamed.Log;
import unnamed.MatchHistory;
import unnamed.MenuItem;
import unnamed.NetPlayer;
import unnamed.PlayerBase;
import unnamed.SearchOptions;

/**
 * Besides being the MIDlet, this instance listens for the register form's commands and the
 * severe-error alert's Exit command; the Fibs confirmation alert uses its own anonymous listener.
 */
public class Obmevex extends MIDlet implements CommandListener {

    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_SLOW = 1;
    public static final int ANIMATION_FAST = 2;
    public static final int LOWER_RIGHT = 0;
    public static final int LOWER_LEFT = 1;
    public static final int UPPER_RIGHT = 2;
    public static final int UPPER_LEFT = 3;
    public static final int FLIP_LEFT = 1;
    public static final int FLIP_UP = 2;
    public static final int AUTOMOVE_NO = 0;
    public static final int AUTOMOVE_FORCED = 1;
    public static final int AUTOMOVE_ALL = 2;
    public static final int REPLAY_NONE = 0;
    public static final int REPLAY_TRUE = 2;
    public static final int REPLAY_SWAP = 3;
    /**
     * Indexed by the language byte, both here and by the language menu's commands 1000 to 1002, so
     * the order must match what Localizer.setLanguage expects for 0, 1 and 2.
     */
    private static final String[] languageNames = {"English", "Deutsch", "Svenska"};
    /**
     * Set in startApp and used by every static helper to reach the display and the menu canvas;
     * set back to null after an Exit command.
     */
    private static Obmevex instance;
    private static boolean egyptian;
    private static boolean nackgammon;
    /**
     * -1 means a money game (the menu labels it "Money"); positive values are match lengths
     * stepped by two up to 11.
     */
    private static byte gameLength = -1;
    /**
     * Filled by loadThemes with one BoardStyle per usable line of the theme file; themeIndex
     * selects the entry that getTheme returns.
     */
    private static Vector themes = new Vector();
    private static byte themeIndex = 0;
    /**
     * Set when the theme is cycled and cleared each time the visual settings menu opens, so
     * leaving that menu resets the board canvas only if the theme changed during that visit.
     */
    private static boolean themeChanged = false;
    /**
     * -1 means no language has been chosen yet, which makes postSplash show the language picker
     * instead of the main menu.
     */
    private static byte language = -1;
    /**
     * Non-null while a game is active; menuAction ignores all commands in that state and startApp
     * goes straight back to the game canvas.
     */
    public static Game gameContext;
    public static byte autoMove = AUTOMOVE_ALL;
    public static boolean touchOnly = false;
    public static boolean showPip;
    private static int positionsPerSecond;
    public static String fibsUser = "";
    public static String fibsPassword = "";
    public static byte fibsSorting;
    public static boolean fibsAlwaysLogin;
    /**
     * The three Fibs messages start as translated defaults when the class loads and are replaced
     * by loadSettings with the stored records, which become empty strings if the stored text was
     * empty.
     */
    public static String fibsNewGameMessage = Localizer.translate("Good luck. For a mobile phone FIBS client visit www.bgblitz2go.com.");
    public static String fibsEndGameMessage = Localizer.translate("Thanks, gg!");
    public static String fibsDeclineMessage = Localizer.translate("Sorry, cant play right now.");
    public static byte aiLevel = 2;
    public static boolean vertical;
    public static byte animation = ANIMATION_FAST;
    public static boolean showTarget = true;
    public static boolean sound;
    public static boolean soundPresent;
    public static Object dicePlayer;
    public static boolean tutor = true;
    /**
     * Two persisted ints, saved as four big-endian bytes each in the settings record.
     */
    public static int[] moneyScore = new int[2];
    public static boolean fullVersion = false;
    public static int replayDices = REPLAY_NONE;
    /**
     * Persisted as eight big-endian bytes alongside replayDices.
     */
    public static long seed;
    public static boolean loaded = false;
    public static boolean diagnostics;
    public static byte flip = 0;
    /**
     * If set when postSplash runs, an error alert with an Exit command replaces the menu.
     */
    public static Throwable severeError;
    private BoardCanvas menuCanvas;
    private static Command registerCommand = new Command(Localizer.translate("Register"), Command.SCREEN, 0);
    private static Command cancelCommand = new Command(Localizer.translate("Cancel"), Command.SCREEN, 1);
    /**
     * Created by showRegisterForm and read by commandAction when Register is pressed, so the form
     * must be shown before that command can arrive.
     */
    private static TextField licenseField;
    /**
     * XORed into the computed license key, so keys differ between major numbers.
     */
    private static int majorNumber = 1;

    public static Obmevex getInstance() {
        return instance;
    }

    public static int getMajorNumber() {
        return majorNumber;
    }

    public static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    /**
     * Called on first launch and again after a pause; with a game in progress it only re-shows the
     * game canvas. The loaded flag keeps settings and themes from being read twice, because themes
     * are appended to a static Vector and would otherwise be duplicated.
     */
    public void startApp() throws MIDletStateChangeException {
        instance = this;
        if (gameContext != null) {
            getDisplay().setCurrent(BackgammonCanvas.getInstance());
        }
        else {
            if ("true".equals(getAppProperty("diagnostics"))) {
                diagnostics = true;
            }
            if (!Obmevex.loaded) {
                Loader.getInstance().showSplash(2000);
                Obmevex.loadSettings();
                Obmevex.loadThemes();
                Obmevex.loaded = true;
            }
        }
    }

    /**
     * Builds the menu canvas before anything else, because the severe-error path, both menus and
     * setItemLabel calls all draw on instance.menuCanvas.
     */
    public static void postSplash() {
        instance.menuCanvas = new BoardCanvas();

        // Returns early so the menu is never shown; the alert's Exit command reaches
        // commandAction, whose EXIT branch shuts the MIDlet down.
        if (severeError != null) {
            Alert alert = new Alert(Localizer.translate("Severe Error"), severeError.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(new Command(Localizer.translate("Exit"), Command.EXIT, 1));
            alert.setCommandListener(instance);
            getDisplay().setCurrent(alert);
            return;
        }

        // A stored language is applied before showMainMenu so the menu labels are translated in
        // that language.
        if (language == -1) {
            showLanguageMenu();
        }
        else {
            Localizer.setLanguage(language);
            showMainMenu();
        }

        getDisplay().setCurrent(instance.menuCanvas);
        instance.menuCanvas.repaint();
        instance.menuCanvas.serviceRepaints();
        instance.menuCanvas.repaint(2, 2, 1, 1);
        instance.menuCanvas.repaint(5, 5, 1, 1);
        instance.menuCanvas.serviceRepaints();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg0) throws MIDletStateChangeException {
    }

    /**
     * With fibsAlwaysLogin already set, the login starts at once on its own thread; otherwise a
     * confirmation alert asks first. The listener is attached after the alert is shown, and No or
     * any other command returns to the main menu.
     */
    public static void confirmFibsLogin() {
        if (fibsAlwaysLogin) {
            new Thread(new LoginScreen()).start();
            return;
        }
        final Alert alert = new Alert(Localizer.translate("Fibs"),
                Localizer.translate("Operator airtime charges may apply. Do you want to continue?"), null,
                AlertType.CONFIRMATION);
        final Command yesCommand = new Command(Localizer.translate("Yes"), Command.SCREEN, 1);
        final Command alwaysCommand = new Command(Localizer.translate("Yes, always"), Command.SCREEN, 0);
        final Command noCommand = new Command(Localizer.translate("No"), Command.SCREEN, 2);
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        alert.addCommand(alwaysCommand);

        alert.setTimeout(Alert.FOREVER);
        getDisplay().setCurrent(alert);

        alert.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable disp) {
                if (c == yesCommand) {
                    new Thread(new LoginScreen()).start();
                }
                else if (c == alwaysCommand) {
                    // Persisted immediately with save so later sessions skip this alert.
                    fibsAlwaysLogin = true;
                    save();
                    new Thread(new LoginScreen()).start();
                }
                else {
                    returnToMenu();
                }
            }
        });
    }

    /**
     * Dispatches a numeric menu command; arg is passed to cycleValue, where 2 steps a cycled
     * setting backward and any other value steps it forward. Synchronized so two commands cannot
     * rebuild the menu or create games at the same time, and the guard drops commands while the
     * menu canvas is hidden or a game is running.
     */
    public static synchronized void menuAction(int cmd, int arg) {

        if (!getMenuCanvas().isShown() || gameContext != null) {
            return;
        }

        switch (cmd) {
            case 0: { // resume game
                // Rebuilds the saved game: loadResume fills the Game, and its rules are then
                // copied back into the settings so the agents match the resumed board, not the
                // current menu options. The resumed opponent is always the AI on side 1 against a
                // human on side -1.
                AgentSettings aSettings = new AgentSettings();
                Obmevex.gameContext = new Game(aSettings);
                aSettings.visible = true;
                Obmevex.gameContext.loadResume();
                aSettings.nackgammon = Obmevex.gameContext.rules.shortSetup;
                aSettings.egyptian = Obmevex.gameContext.rules.strictMode;
                aSettings.setMatchLength(Obmevex.gameContext.matchLength);
                aSettings.setAgentType(1, "TachiAI");
                aSettings.setAgentType(-1, "Human");
                PlayerBase playerX = aSettings.createAgent(-1, Obmevex.gameContext);

                PlayerBase playerC = aSettings.createAgent(1, Obmevex.gameContext);
                applyAiLevel(playerC);
                Obmevex.gameContext.setPlayers(playerX, playerC);
                Obmevex.gameContext.wakeRunner();
                getDisplay().setCurrent(BackgammonCanvas.getInstance());
                break;
            }
            // Falls through into the new-game case; cmd stays 1, which later selects the AI
            // opponent instead of a second human.
            case 1: { // new game against the AI
            }
            case 2: { // new game
                // The match history store is deleted for every new game. An unfinished saved game
                // is loaded first so its match length can be passed to GameStats.recordResult, and
                // is then deleted so Resume no longer appears.
                MatchHistory.deleteStore();

                AgentSettings aSettings = new AgentSettings();

                if (hasSavedGame()) {
                    Obmevex.gameContext = new Game(aSettings);
                    Obmevex.gameContext.loadResume();
                    GameStats.recordResult(false, 0, Obmevex.gameContext.matchLength, Obmevex.gameContext.matchLength, false);
                    Obmevex.gameContext.deleteSavedGame();
                }

                aSettings.nackgammon = nackgammon;
                aSettings.egyptian = egyptian;
                // A fresh Game is built only after nackgammon and egyptian are copied into the
                // settings, replacing any Game created above to read the saved game.
                Obmevex.gameContext = new Game(aSettings);
                aSettings.visible = true;
                aSettings.setMatchLength(gameLength);
                if (cmd == 1) {
                    aSettings.setAgentType(1, "TachiAI");
                }
                else {
                    aSettings.setAgentType(1, "Human");
                }
                aSettings.setAgentType(-1, "Human");
                PlayerBase playerX = aSettings.createAgent(-1, Obmevex.gameContext);

                PlayerBase playerC = aSettings.createAgent(1, Obmevex.gameContext);
                // applyAiLevel casts the side 1 player to NetPlayer, so the agent created for side
                // 1 must be of that type.
                applyAiLevel(playerC);
                getDisplay().setCurrent(BackgammonCanvas.getInstance());
                Obmevex.gameContext.setPlayers(playerX, playerC);
                Obmevex.gameContext.wakeRunner();

                break;
            }

            case 4: { // settings
                showSettingsMenu();
                break;
            }
            case 5: { // statistics
                showStatistics();
                break;
            }
            case 6: { // exit
                getInstance().notifyDestroyed();
                break;
            }
            case 7: { // rotate
                vertical = !vertical;
                MenuItem.setItemLabel(7, Localizer.formatFlag("Rotate: ", vertical),
                        instance.menuCanvas);
                break;
            }

            case 8: { // gamelength
                // Steps by two between -1 and 11 with wrap-around. Forward from -1 gives 1, 3, 5,
                // 7, 9, 11, then 13 exceeds 11 and wraps to -1; backward from -1 gives -3, below
                // -1, and wraps to 11.
                gameLength = cycleValue(gameLength, 2, arg, -1, 11);
                if (gameLength == -1) {
                    MenuItem.setItemLabel(8, Localizer.translate("Gamelength: ") + Localizer.translate("Money"),
                            instance.menuCanvas);
                }
                else {
                    MenuItem.setItemLabel(8, Localizer.translate("Gamelength: ") + gameLength,
                            instance.menuCanvas);
                }
                break;
            }

            case 9: { // animation
                // animation indexes Localizer.animationNames, so it must stay within
                // ANIMATION_NONE to ANIMATION_FAST, which the cycle bounds keep.
                animation = cycleValue(animation, 1, arg, ANIMATION_NONE, ANIMATION_FAST);
                MenuItem.setItemLabel(9, Localizer.translate("Animate: ") + Localizer.translate(Localizer.animationNames[animation]),
                        instance.menuCanvas);
                break;
            }
            case 10: { // sound
                sound = !sound;
                MenuItem.setItemLabel(10, Localizer.formatFlag("Sound: ", sound),
                        instance.menuCanvas);
                break;
            }
            case 11: { // ailevel
                // Cycles 0 to 4, the same range applyAiLevel handles and levelNames is indexed
                // with.
                aiLevel = cycleValue(aiLevel, 1, arg, 0, 4);
                MenuItem.setItemLabel(11, Localizer.translate("Level: ") + Localizer.translate(Localizer.levelNames[aiLevel]),
                        instance.menuCanvas);
                break;
            }
            case 12: { // tutor
                tutor = !tutor;
                MenuItem.setItemLabel(12, Localizer.formatFlag("Tutor: ", tutor),
                        instance.menuCanvas);
                if (!tutor) {
                    // Turning the tutor off also disposes the tutor held by BackgammonGame.
                    BackgammonGame.disposeTutor();
                }
                break;
            }
            case 13: { // settings exit
                // Settings are written to the record store only when leaving the settings menu
                // this way, not on each toggle.
                save();
                showMainMenu();
                break;
            }
            case 14: // game settings
            {
                showGameSettings();

                break;
            }
            case 15: { // visual settings
                showVisualSettings();
                break;
            }

            // Falls through into the game-settings exit, so both exits return to the settings
            // menu; only this one first resets the board canvas when the theme changed.
            case 17: { // visual settings exit
                if (themeChanged) {
                    BackgammonCanvas.reset();
                }
            }
            case 16: // game settings exit
            {
                showSettingsMenu();
                break;
            }
            case 35: {// show target
                showTarget = !showTarget;
                MenuItem.setItemLabel(35, Localizer.formatFlag("Show target: ", showTarget),
                        instance.menuCanvas);
                break;
            }
            case 33: { // fibs options
                getDisplay().setCurrent(new FibsOptionsForm(false));
                break;
            }
            case 36: { // run benchmark
                runBenchmark();
                break;
            }
            case 1000:
            case 1001:
            case 1002: {
                // Maps commands 1000, 1001 and 1002 to language 0, 1 and 2. The language is saved,
                // applied, and the canvas commands are rebuilt before the main menu so all labels
                // use the new language.
                language = (byte) (cmd - 1000);
                save();
                Localizer.setLanguage(language);
                MenuItem.initCommands(instance.menuCanvas);
                showMainMenu();
                break;
            }
            case 18: { // nackgammon
                nackgammon = !nackgammon;
                MenuItem.setItemLabel(18, Localizer.formatFlag("Nackgammon: ", nackgammon),
                        instance.menuCanvas);
                break;
            }
            case 19: { // egyptian
                egyptian = !egyptian;
                MenuItem.setItemLabel(19, Localizer.formatFlag("Egyptian: ", egyptian),
                        instance.menuCanvas);
                break;
            }
            case 20: { // theme
                // Bounds are 0 to themes.size() - 1; the theme item is only offered when more than
                // one theme is loaded.
                themeIndex = cycleValue(themeIndex, 1, arg, 0, themes.size() - 1);
                themeChanged = true;

                MenuItem.setItemLabel(20, Localizer.translate("Theme: ") + getTheme().name,
                        instance.menuCanvas);
                break;
            }
            case 21: { // more statistics
                showStreaks();
                break;
            }
            case 22: { // statistics exit
                showMainMenu();
                break;
            }
            case 23: { // register
                showRegisterForm();
                break;
            }
            case 24: { // about
                showAbout();
                break;
            }
            case 25: {// language
                // Only the stored byte and this label change; the Alert tells the user a restart
                // is needed, and passing menuCanvas as the next displayable returns there when the
                // alert is dismissed.
                language = cycleValue(language, 1, arg, 0, languageNames.length - 1);
                MenuItem.setItemLabel(25, Localizer.translate("Language: ") + languageNames[language],
                        instance.menuCanvas);
                getDisplay().setCurrent(new Alert("", Localizer.translate("Restart to enable new language"), null, null),
                        instance.menuCanvas);

                break;
            }
            case 26: {// automove
                autoMove = cycleValue(autoMove, 1, arg, AUTOMOVE_NO, AUTOMOVE_ALL);
                MenuItem.setItemLabel(26, Localizer.formatOption("Automove: ", Localizer.autoMoveNames[autoMove]),
                        instance.menuCanvas);
                break;
            }
            case 27: { // reset
                // Replaces the menu with a confirmation: a non-selectable question and Yes and No
                // items carrying commands 28 and 29.
                MenuItem.clearItems();

                MenuItem.addItem(new MenuItem(Localizer.translate("Are you sure?"), false, 0));

                MenuItem.addItem(new MenuItem(Localizer.translate("Yes"), true, 28));

                MenuItem.addItem(new MenuItem(Localizer.translate("No"), true, 29));

                instance.menuCanvas.repaint();
                break;
            }
            case 28: { // reset yes
                // Clears the statistics through GameStats (last argument true) and then falls
                // through to the No case, so both answers end on the main menu.
                GameStats.recordResult(false, 0, 0, 0, true);
            }
            case 29: { // reset no
                showMainMenu();
                break;
            }
            case 30: { // flip

                // Cycles 0 to 3, the range Localizer.flipNames is indexed with.
                flip = cycleValue(flip, 1, arg, 0, 3);
                MenuItem.setItemLabel(30, Localizer.translate("Flip: ") + Localizer.translate(Localizer.flipNames[flip]),
                        instance.menuCanvas);
                break;
            }
            case 31: { // touchOnly
                touchOnly = !touchOnly;
                MenuItem.setItemLabel(31, Localizer.formatFlag("Touch only: ", touchOnly),
                        instance.menuCanvas);
                break;
            }
            case 32: { // show pip
                showPip = !showPip;
                MenuItem.setItemLabel(32, Localizer.formatFlag("Show pip: ", showPip),
                        instance.menuCanvas);
                break;
            }
            case 34: { // fibs login
                // Without a stored user name the Fibs options form opens instead; its true
                // argument is passed only on this login path.
                if (fibsUser == null || fibsUser.length() == 0) {
                    getDisplay().setCurrent(new FibsOptionsForm(true));
                }
                else {
                    confirmFibsLogin();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns a byte because every setting it cycles is stored as a byte in the settings record;
     * callers pass values that fit.
     */
    private static byte cycleValue(int value, int step, int arg, int min, int max) {

        if (arg == 2) {
            return (byte) cycleValueBackward(value, step, min, max);
        }
        else {
            return (byte) cycleValueForeward(value, step, min, max);
        }
    }

    /**
     * Wraps to the opposite bound instead of taking a remainder: with min 0, max 4 and step 1,
     * value 4 becomes 5, which exceeds 4 and resets to 0.
     */
    private static int cycleValueForeward(int value, int step, int min, int max) {
        value += step;
        if (value < min) {
            value = max;
        }
        else if (value > max) {
            value = min;
        }
        return value;
    }

    /**
     * Mirror of the forward step: with min 0, max 3, value 0 becomes -1, which is below 0 and
     * resets to 3.
     */
    private static int cycleValueBackward(int value, int step, int min, int max) {
        value -= step;
        if (value < min) {
            value = max;
        }
        else if (value > max) {
            value = min;
        }
        return value;
    }

    /**
     * Maps aiLevel to a noise value and a cube mode for the AI player. Levels 0 to 2 set
     * decreasing nonzero noise with cube mode 1, level 3 sets zero noise with cube mode 1, and
     * level 4 sets zero noise with cube mode 2. Any other level is logged and treated as zero
     * noise with cube mode 1.
     */
    private static void applyAiLevel(PlayerBase playerC) {

        int noise = 0;
        int cubeMode = 1;
        switch (aiLevel) {
            case 0:
                noise = 796917;
                break;
            case 1:
                noise = 503316;
                break;
            case 2:
                noise = 167772;
                break;
            case 3:
                noise = 0;
                break;
            case 4: {
                noise = 0;
                cubeMode = 2;
            }
            break;
            default: {
                Log.log(3, "ailevel  " + aiLevel + " unknown");
                noise = 0;
            }
        }
        ((NetPlayer) playerC).setNoise(noise);
        ((NetPlayer) playerC).setCubeMode(cubeMode);
    }

    /**
     * Opening without the create flag fails when the store does not exist; any exception,
     * including that one, is reported as no saved game. The store is closed again at once, since
     * only its existence matters.
     */
    private static boolean hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("BgResume", false);
            store.closeRecordStore();
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Each language item carries command 1000 plus its index in languageNames; the first item is a
     * non-selectable heading.
     */
    public static void showLanguageMenu() {
        MenuItem.clearItems();

        MenuItem.addItem(new MenuItem(Localizer.translate("Language: "), false, 0));

        MenuItem.addItem(new MenuItem(languageNames[0], true, 1000));
        MenuItem.addItem(new MenuItem(languageNames[1], true, 1001));
        MenuItem.addItem(new MenuItem(languageNames[2], true, 1002));

        instance.menuCanvas.repaint();
    }

    /* here we render commands on the menu canvas. */
    public static void showMainMenu() {
        // Resume is listed only when a saved game store exists, and Register only while
        // fullVersion is false, so a successful registration removes it the next time this menu is
        // built.
        MenuItem.clearItems();

        if (hasSavedGame()) {
            MenuItem.addItem(new MenuItem(Localizer.translate("Resume"), true, 0));
        }
        MenuItem.addItem(new MenuItem(Localizer.translate("New game"), true, 1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Fibs"), true, 34));

        MenuItem.addItem(new MenuItem(Localizer.translate("Settings"), true, 4));

        MenuItem.addItem(new MenuItem(Localizer.translate("Statistics"), true, 5));
        if (!fullVersion) {
            MenuItem.addItem(new MenuItem(Localizer.translate("Register"), true, 23));
        }
        MenuItem.addItem(new MenuItem(Localizer.translate("About"), true, 24));
        MenuItem.addItem(new MenuItem(Localizer.translate("Mips"), true, 36));
        MenuItem.addItem(new MenuItem(Localizer.translate("Exit"), 6));

        instance.menuCanvas.repaint();
    }

    public static void showSettingsMenu() {
        MenuItem.clearItems();
        MenuItem.addItem(new MenuItem(Localizer.translate("Game settings"), true, 14));
        MenuItem.addItem(new MenuItem(Localizer.translate("Visual settings"), true, 15));
        MenuItem.addItem(new MenuItem(Localizer.translate("Fibs"), true, 33));

        MenuItem.addItem(new MenuItem(Localizer.translate("Exit"), 13));

        instance.menuCanvas.repaint();
    }

    /**
     * Reads language as an index, so it relies on a language having been chosen before this menu
     * is reachable. The touch-only toggle appears only on canvases that report pointer events, and
     * themeChanged is cleared so the exit command sees only changes from this visit.
     */
    public static void showVisualSettings() {
        MenuItem.clearItems();
        MenuItem.addItem(new MenuItem(Localizer.translate("Language: ") + languageNames[language],
                25, 1));
        MenuItem.addItem(new MenuItem(Localizer.formatFlag("Rotate: ", vertical),
                7, 2));
        MenuItem.addItem(new MenuItem(Localizer.translate("Flip: ") + Localizer.translate(Localizer.flipNames[flip]),
                30, 2));

        MenuItem.addItem(new MenuItem(Localizer.translate("Animate: ") + Localizer.translate(Localizer.animationNames[animation]),
                9, 2));
        MenuItem.addItem(new MenuItem(Localizer.formatFlag("Sound: ", sound),
                10, 2));
        if (themes.size() > 1) {
            MenuItem.addItem(new MenuItem(Localizer.translate("Theme: ") + getTheme().name, 20, 1));
        }

        MenuItem.addItem(new MenuItem(Localizer.formatFlag("Show pip: ", showPip),
                32, 2));
        MenuItem.addItem(new MenuItem(Localizer.formatFlag("Show target: ", showTarget),
                35, 2));
        if (instance.menuCanvas.hasPointerEvents()) {
            MenuItem.addItem(new MenuItem(Localizer.formatFlag("Touch only: ", touchOnly),
                    31, 2));
        }

        MenuItem.addItem(new MenuItem(Localizer.translate("Exit"), 17));

        instance.menuCanvas.repaint();

        themeChanged = false;
    }

    /**
     * Labels are built from the current static values, so cycling a setting in menuAction must
     * update the same item label to stay in step.
     */
    public static void showGameSettings() {

        MenuItem.clearItems();
        if (gameLength == -1) {
            MenuItem.addItem(new MenuItem(Localizer.translate("Gamelength: ") + Localizer.translate("Money"),
                    8, 1));
        }
        else {
            MenuItem.addItem(new MenuItem(Localizer.translate("Gamelength: ") + gameLength,
                    8, 1));
        }

        MenuItem.addItem(new MenuItem(Localizer.translate("Level: ") + Localizer.translate(Localizer.levelNames[aiLevel]),
                11, 1));

        MenuItem.addItem(new MenuItem(Localizer.formatFlag("Tutor: ", tutor),
                12, 2));

        MenuItem.addItem(new MenuItem(Localizer.formatFlag("Nackgammon: ", nackgammon),
                18, 2));
        MenuItem.addItem(new MenuItem(Localizer.formatFlag("Egyptian: ", egyptian),
                19, 2));
        MenuItem.addItem(new MenuItem(Localizer.formatOption("Automove: ", Localizer.autoMoveNames[autoMove]),
                26, 1));
        MenuItem.addItem(new MenuItem(Localizer.translate("Exit"), 16));

        instance.menuCanvas.repaint();
    }

    public static void showStatistics() {

        MenuItem.clearItems();

        MenuItem.addItem(new MenuItem(Localizer.translate("Rating: ") + GameStats.rating, false, -1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Wins: ") + GameStats.wins, false, -1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Losses: ")
                + GameStats.losses, false, -1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Points"), false, -1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Won: ")
                + GameStats.pointsScored, false, -1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Lost: ")
                + GameStats.pointsConceded, false, -1));
        MenuItem.addItem(new MenuItem(Localizer.translate("More"), 21));

        instance.menuCanvas.repaint();
    }

    public static void showStreaks() {

        MenuItem.clearItems();

        MenuItem.addItem(new MenuItem(Localizer.translate("Winning streak"), false, -1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Longest: ")
                + GameStats.longestWinStreak, false, -1));

        // Current streak rows are added only for a positive streak, so at most one of the two
        // usually appears.
        if (GameStats.winStreak > 0) {
            MenuItem.addItem(new MenuItem(Localizer.translate("Current: ")
                    + GameStats.winStreak, false, -1));
        }

        MenuItem.addItem(new MenuItem(Localizer.translate("Loosing streak"), false, -1));

        MenuItem.addItem(new MenuItem(Localizer.translate("Longest: ")
                + GameStats.longestLossStreak, false, -1));

        if (GameStats.lossStreak > 0) {
            MenuItem.addItem(new MenuItem(Localizer.translate("Current: ")
                    + GameStats.lossStreak, false, -1));
        }

        // Exit uses command 22, which returns to the main menu; Reset leads to the confirmation
        // built for command 27.
        MenuItem.addItem(new MenuItem(Localizer.translate("Exit"), 22));

        MenuItem.addItem(new MenuItem(Localizer.translate("Reset"), true, 27));

        instance.menuCanvas.repaint();
    }

    /**
     * Tries several vendor-specific system properties in turn for a device identifier and
     * otherwise concatenates the configuration and platform properties. Only the last four
     * characters survive encodeCode, so the result is a short code shown on the register form.
     */
    private static String getDeviceId() {
        String id;
        if ((id = System.getProperty("com.sonyericsson.imei")) == null) {
            id = System.getProperty("com.sonyericsson.IMEI");
        }
        if (id == null) {
            id = System.getProperty("com.siemens.IMEI");
        }
        if (id == null) {
            id = System.getProperty("com.nokia.mid.imei");
        }
        if (id == null) {
            id = System.getProperty("IMEI");
        }
        if (id == null) {
            id = System.getProperty("phone.IMEI");
        }
        if (id == null) {
            id = System.getProperty("microedition.configuration") + System.getProperty("microedition.platform");
        }
        if (id == null) {
            id = "CAFE";
        }
        id = encodeCode(id);
        return id;
    }

    /**
     * Keeps at most the last four characters and maps each one by its char code modulo the table
     * length of 28. For example '7' is code 55, 55 % 28 = 27, giving 'Z'; '0' is code 48, 48 % 28
     * = 20, giving 'P'.
     */
    private static String encodeCode(String deviceId) {
        String letters = "AB1C2D3E4F5G6H7K8M9NPRSTWXYZ"; // simple hash
        int length = letters.length();
        if (deviceId.length() > 4) {
            deviceId = deviceId.substring(deviceId.length() - 4);
        }
        StringBuffer buf = new StringBuffer(4);
        for (int i = 0; i < deviceId.length(); i++) {
            char stationId = deviceId.charAt(i);
            char encoded = letters.charAt(stationId % length);
            buf.append(encoded);
        }
        deviceId = buf.toString();
        return deviceId;
    }

    /**
     * Doubles the device code, then for each character shifts the accumulator left three bits and
     * ORs in the low eight bits of the character XORed with the salt character at the same
     * position. The result is XORed with the major number and reduced modulo 1,000,000.
     */
    private static String computeLicenseKey(String deviceCode) {
        int maxInt = 1000000;
        int n = 0;
        deviceCode = deviceCode + deviceCode;
        // salt mixed into the doubled device code
        String hash = "LICENSE_SALT";
        for (int i = 0; i < deviceCode.length(); i++) {
            n <<= 3;
            char ds = deviceCode.charAt(i);
            char hs = hash.charAt(i);
            n |= (ds ^ hs) & 0xff;
        }
        n ^= getMajorNumber();
        n %= maxInt;
        // Values below 100,000 are raised by 700,000, e.g. 50,000 becomes 750,000, so a small key
        // still has six digits.
        if (n < maxInt / 10) {
            n += maxInt * 7 / 10;
        }

        String code = Integer.toString(n);
        return code;
    }

    public static void showRegisterForm() {
        String deviceId = getDeviceId();
        Form form = new Form(Localizer.translate("Register"));
        form.append(Localizer.translate("To get a license register at www.bgblitz2go.com"));
        form.append(new StringItem(Localizer.translate("Register code:"), deviceId));
        // The field accepts digits only, matching the decimal string computeLicenseKey produces.
        licenseField = new TextField(Localizer.translate("Enter License code:"), null, 15, TextField.NUMERIC);

        form.append(licenseField);
        form.addCommand(registerCommand);
        form.addCommand(cancelCommand);
        // Register and Cancel are handled by this MIDlet's commandAction, which reads
        // licenseField.
        form.setCommandListener(getInstance());
        getDisplay().setCurrent(form);

    }

    public static void showAbout() {
        Loader.getInstance().showSplash(-1);
    }

    public static BoardCanvas getMenuCanvas() {
        return getInstance().menuCanvas;
    }

    /**
     * Reads record 1 as a byte array whose length tells how many fields it holds: the first 17
     * bytes are the basic settings, 21 adds language, automove, flip and touch only, 31 adds
     * replay mode, seed and pip, 32 adds sound, and 35 adds the Fibs fields. Records 2 to 6 hold
     * the Fibs strings. If the store or a full basic record is missing, save stays true and the
     * current values are written back as a new record.
     */
    private static void loadSettings() {
        RecordStore store = null;
        boolean save = true;
        try {
            store = RecordStore.openRecordStore("BgSettings", false);
            if (store != null) {
                byte[] data = store.getRecord(1);
                // basic settings
                if (data != null && data.length >= 17) {
                    vertical = data[0] == 1;
                    gameLength = data[1];
                    animation = data[2];
                    aiLevel = data[3];
                    tutor = data[4] == 1;
                    save = false;
                    // Bytes 5 to 8 and 9 to 12 are big-endian ints; masking with 0xff stops sign
                    // extension of negative bytes from overwriting the higher bits.
                    moneyScore[0] = (0xff & data[5]) << 24 | (0xff & data[6]) << 16 |
                            (0xff & data[7]) << 8 | (0xff & data[8]);
                    moneyScore[1] = (0xff & data[9]) << 24 | (0xff & data[10]) << 16 |
                            (0xff & data[11]) << 8 | (0xff & data[12]);
                    nackgammon = data[13] == 1;
                    egyptian = data[14] == 1;
                    themeIndex = data[15];
                    fullVersion = data[16] == 1;
                }
                // newer version
                if (data == null || data.length < 21) {
                    // A record without the 21-byte fields (or no record data at all) shifts the
                    // stored AI level up by one instead of reading the newer fields.
                    Obmevex.aiLevel++;
                }
                else {
                    language = data[17];
                    autoMove = data[18];
                    flip = data[19];
                    touchOnly = data[20] == 1;
                }
                // newer version
                if (data != null && data.length >= 31) {
                    replayDices = data[21];
                    // Eight bytes, 22 to 29, rebuild the long in big-endian order; the 0xFFL mask
                    // widens each byte to long before shifting so shifts of 32 or more are not
                    // taken modulo 32.
                    seed = 
                            (0xFFL & data[22]) << 56 | (0xFFL & data[23]) << 48 | 
                            (0xFFL & data[24]) << 40 | (0xFFL & data[25]) << 32 | 
                            (0xFFL & data[26]) << 24 | (0xFFL & data[27]) << 16 |
                            (0xFFL & data[28]) << 8  | (0xFFL & data[29]);

                    
                    showPip = data[30] == 1;
                }

                // newer version
                if (data != null && data.length >= 32) {
                    sound = data[31] == 1;
                }
                if (data != null && data.length >= 35) {
                    fibsSorting = data[32];
                    fibsAlwaysLogin = data[33] == 1;
                    showTarget = data[34] == 1;
                }

                // These reads can throw when a record does not exist; the exception is swallowed
                // by the catch below, leaving the remaining Fibs strings at their defaults.
                fibsUser = readRecord(store, 2);
                fibsPassword = readRecord(store, 3);
                fibsNewGameMessage = readRecord(store, 4);
                fibsEndGameMessage = readRecord(store, 5);
                fibsDeclineMessage = readRecord(store, 6);

            }
        }
        catch (Exception ex) {
        }
        finally {
            // Closed in finally so an exception while reading fields still releases the store
            // before save reopens it.
            if (store != null) {
                try {
                    // always close record store

                    store.closeRecordStore();
                }
                catch (Exception ex) {
                }
            }
        }
        if (save) {
            save();
        }
    }

    /** an empty text is stored as a record without data, which reads as null */
    private static String readRecord(RecordStore store, int index) throws RecordStoreException {
        // Converts a missing payload to an empty string so the Fibs fields are never null after
        // loading.
        byte[] data = store.getRecord(index);
        return data == null ? "" : new String(data);
    }

    /**
     * Record ids in a fresh store are handed out as 1, 2, 3 in order, so adding when fewer than
     * index records exist assumes records are always written in ascending index order, as save
     * does.
     */
    private static void writeRecord(RecordStore store, int index, String value)
            throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        byte[] data = value.getBytes();
        if (store.getNumRecords() >= index) {
            store.setRecord(index, data, 0, data.length);
        }
        else {
            store.addRecord(data, 0, data.length);
        }
    }

    /**
     * Writes the settings in exactly the byte order loadSettings reads, 35 bytes in all, then the
     * five Fibs strings as records 2 to 6. Adding a field means appending it here and adding a
     * matching length check when loading. Any failure is swallowed, so settings may silently
     * remain unsaved.
     */
    public static void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("BgSettings", true);

            byte[] data = {
                        (byte) (vertical ? 1 : 0),
                        gameLength, animation, aiLevel,
                        (byte) (tutor ? 1 : 0),
                        (byte) (moneyScore[0] >> 24),
                        (byte) (moneyScore[0] >> 16),
                        (byte) (moneyScore[0] >> 8),
                        (byte) moneyScore[0],
                        (byte) (moneyScore[1] >> 24),
                        (byte) (moneyScore[1] >> 16),
                        (byte) (moneyScore[1] >> 8),
                        (byte) moneyScore[1],
                        (byte) (nackgammon ? 1 : 0),
                        (byte) (egyptian ? 1 : 0),
                        themeIndex,
                        fullVersion ? (byte) 1 : 0,
                        language,
                        autoMove,
                        flip,
                        (byte) (touchOnly ? 1 : 0),
                        (byte) replayDices,
                        (byte) (seed >> 56),
                        (byte) (seed >> 48),
                        (byte) (seed >> 40),
                        (byte) (seed >> 32),
                        (byte) (seed >> 24),
                        (byte) (seed >> 16),
                        (byte) (seed >> 8),
                        (byte) seed,
                        (byte) (showPip ? 1 : 0),
                        (byte) (sound ? 1 : 0),
                        fibsSorting,
                        (byte) (fibsAlwaysLogin ? 1 : 0),
                        (byte) (showTarget ? 1 : 0)
                    };


            // The settings array must become record id 1, so it is added only when the store is
            // empty and replaced otherwise.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }

            writeRecord(store, 2, fibsUser);

            writeRecord(store, 3, fibsPassword);

            writeRecord(store, 4, fibsNewGameMessage);
            writeRecord(store, 5, fibsEndGameMessage);
            writeRecord(store, 6, fibsDeclineMessage);

            store.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    /* this clears the game context */
    public static void returnToMenu() {
        // Clearing gameContext is what lets menuAction accept commands again.
        Obmevex.gameContext = null;
        getDisplay().setCurrent(Obmevex.getMenuCanvas());
        showMainMenu();
    }

    /**
     * Reads the theme file byte by byte, splitting on CR or LF; after a CR the next loop pass
     * reads the LF and skips it, so CRLF line ends do not yield empty lines. Lines of three
     * characters or fewer are dropped and each longer one becomes a BoardStyle. A missing file
     * leaves the list empty.
     */
    public static void loadThemes() {
        InputStream is;
        try {
            // The leading slash in the resource path makes the lookup absolute, so any class works
            // as the anchor here.
            Class _this = new Object().getClass();
            if ((is = _this.getResourceAsStream("/media/themes.thm")) == null) {
                return;
            }

            int c = 0;
            while (c != -1) {
                StringBuffer buf = new StringBuffer();
                c = is.read();
                if (c == '\n') {
                    c = is.read();
                }
                while (c != '\r' && c != '\n' && c != -1) {
                    buf.append((char) c);
                    c = is.read();
                }
                if (buf.length() > 3) {
                    themes.addElement(new BoardStyle(buf.toString()));
                }

            }
            is.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Requires at least one loaded theme and themeIndex within the list, otherwise elementAt
     * throws.
     */
    public static BoardStyle getTheme() {
        return (BoardStyle) themes.elementAt(themeIndex);
    }

    public void commandAction(Command command, Displayable d) {
        if (command == cancelCommand) {
            getDisplay().setCurrent(getMenuCanvas());
        }
        else if (command == registerCommand) {
            Alert alert = new Alert(Localizer.translate("Register"));
            // The typed code is compared with the key recomputed from this device's code; on
            // success fullVersion is saved and the main menu rebuilt without the Register item.
            // The alert is set to FOREVER and returns to the menu canvas once dismissed.
            if (licenseField.getString().equals(computeLicenseKey(getDeviceId()))) {
                fullVersion = true;
                save();
                showMainMenu();
                alert.setString(Localizer.translate("Registration successful."));
            }
            else {
                alert.setString(Localizer.translate("Registration failed."));
            }
            alert.setTimeout(Alert.FOREVER);
            getDisplay().setCurrent(alert, getMenuCanvas());

        }
        else {
            // Only EXIT-type commands, such as the severe-error alert's, shut the MIDlet down; any
            // other command is ignored.
            if (command.getCommandType() == Command.EXIT) {
                try {
                    instance.destroyApp(true);
                }
                catch (MIDletStateChangeException t) {
                }
                instance.notifyDestroyed();
                instance = null;
            }
        }
    }

    /**
     * Shows a wait message and measures evaluation speed on a worker thread so the UI thread stays
     * free. The loop evaluates a small fixed position repeatedly until at least 2000 ms have
     * passed, so it runs at least once and the elapsed time used as the divisor is never zero.
     */
    public static void runBenchmark() {
        MenuItem.clearItems();
        MenuItem.addItem(new MenuItem(Localizer.translate("Please Wait"), false, -1));
        instance.menuCanvas.repaint();

        new Thread(new Runnable() {
            public void run() {
                StringBuffer buf = new StringBuffer(100);
                GameEngine engine = GameEngine.createDefault();
                Board board = new Board();
                board.setPoint(1, 8, 2);
                board.setPoint(1, 6, 4);
                board.setPoint(1, 5, 2);
                SearchOptions options = new SearchOptions(board);
                options.player = -1;
                EquityStats stats;
                long start = System.currentTimeMillis();
                long t;
                int n = 0;
                do {
                    stats = engine.evaluate(options, false);
                    t = System.currentTimeMillis();
                    n++;
                    // The printed equity is part of each timed iteration, so console output counts
                    // toward the measured speed.
                    System.out.println("equity:" + stats.toString());
                }
                while ((t - start) < 2000);

                // Scaled to a per-second rate: for example 300 evaluations in 2010 ms gives 300000
                // / 2010 = 149.
                setPositionsPerSecond((int) ((n * 1000) / (t - start)));

                // Called from the worker thread; it rebuilds the menu items and requests a repaint
                // of the menu canvas.
                Obmevex.showBenchmarkResult();
            }
        }).start();

    }

    public static void showBenchmarkResult() {
        MenuItem.clearItems();

        MenuItem.addItem(new MenuItem(Localizer.translate("Positions evaluated"), false, -1));
        MenuItem.addItem(new MenuItem(Localizer.translate("per Second") + ":", false, -1));
        MenuItem.addItem(new MenuItem(String.valueOf(positionsPerSecond), false, -1));

        // Command 22 is the statistics exit, which here also leads back to the main menu.
        MenuItem.addItem(new MenuItem(Localizer.translate("Exit"), 22));
        instance.menuCanvas.repaint();
    }

    /**
     * Stores the rate for showBenchmarkResult and returns the same value.
     */
    public static int setPositionsPerSecond(int positionsPerSecond) {
        return Obmevex.positionsPerSecond = positionsPerSecond;
    }
}
