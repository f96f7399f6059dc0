import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
        extends MIDlet {

    public static int version = 1;
    public static long peakFreeMemory;

    public static int thumbnailWidth = 0;
    public static int thumbnailHeight = 0;
    public static int bigImageHeight = 0;
    public static int bigImageWidth = 0;

    public static ServerConnection connection;
    public static Timer timer;
    public static boolean paused = false;
    private static boolean initialized = false;

    public static NewsScreen newsScreen;
    public static SendUpdateScreen sendUpdateScreen;
    public static NotificationsScreen unreadNotificationsScreen;
    public static CommentsForm commentsForm;
    public static InboxScreen inboxScreen;
    public static FriendsScreen friendsScreen;
    public static ProfileScreen profileScreen;
    public static FriendProfileScreen friendProfileScreen;
    public static FriendMenuScreen friendMenuScreen;
    public static UserPostsScreen userFriendsScreen;
    public static CommentsScreen photoUpdateScreen;
    public static PhotoScreen photoScreen;
    public static SearchScreen searchScreen;
    public static MessageComposer messageComposer;
    public static InfoScreen infoScreen;
    public static AlertScreen alertScreen;
    public static UserSettings session;

    public static GameScreen gameScreen;
    public static Main midlet;
    public static Runtime runtime;
    public static RecordStorage recordStore;

    public void startApp() {
        if (isPaused()) {
            setPaused(false);
            return;
        }

        initialized = false;

        recordStore = RecordStorage.openStore("fd", false);
        midlet = this;
        gameScreen = new GameScreen(Display.getDisplay(this), recordStore);
        runtime = Runtime.getRuntime();

        setPaused(false);
        timer = new Timer();
        timer.scheduleAtFixedRate(new RefreshTask(), 0,
                                  1000);

        RecordStorage.loadGoData();
        ImageBank.getCachedImage();

        SplashScreen splash = new SplashScreen();
        splash.show();

        session = new UserSettings();
        session.loadSettings();
        Theme.initialize();

        if (!GameScreen.isReady() && ImageBank.getCachedImage() != null) {
        }

        ImageBank.loadImages();

        Theme.initialize();
        alertScreen = new AlertScreen();

        infoScreen = new InfoScreen();

        // the JAD's server setting, when given, is the only address tried
        String server = getAppProperty("server");
        if (server != null) {
            ServerConnection.servers.removeAllElements();
            ServerConnection.addServer(server);
        }

        connect();
    }

    public static void connect() {
        if (connection != null && connection.getConnectionState() == 2) {
            return;
        }

        if (GameScreen.connectionMode == 'S') {
            String server = ServerConnection.currentServer();

            if (server == null) {
                OverlayScreen.showFatalError("Palvine",
                        "Palvine was unable to connect to the internet. Please check your GPRS settings and try again.");
                return;
            }

            connection = new ServerConnection2(server);
        }

        if (connection != null) {
            connection.start();
        }
    }

    public static void showCurrentScreen() {
        switch (session.getStage()) {

            case 0:
                new ConfirmScreen(
                        "Welcome to Palvine.\n\nPalvine helps you chat and share with friends.\n\nClick Continue to signup and connect with your friends.\n\nView our Privacy Policy at palvine.example/privacy",
                        CountrySelectScreen.getInstance()).show();
                break;

            case 1:
                RegCodeScreen.getInstance().show();
                break;

            case 2:
                SignupScreen.getInstance().show();
                break;

            case 3:
                LoginScreen.getInstance().show();
                break;

            case 4:
            case 5:
                login();
                break;

            default:
                break;
        }
    }

    public static void login() {
        if (connection == null || connection.getConnectionState() != 2) {
            connect();
            //wait until the connection is established, unless connect made none or gave up
            while (connection == null || connection.getConnectionState() != 2) {
                if (connection == null || connection.getConnectionState() == -1 ||
                    ServerConnection.currentServer() == null) {
                    return;
                }
            }
        }
        connection.sendArray(buildClientInfo());

        String path = "UA" + ServerConnection.separator +
                      Main.session.getMobile() +
                      ServerConnection.separator +
                      Main.session.getPassword() + ServerConnection.separator +
                      "en" + ServerConnection.separator;
        if (Main.session.isActive()) {
            path += '1';
        }
        else {
            path += '0';
        }

        connection.sendLine(path);
    }

    public static void closeConnection() {
        if (connection == null) {
            return;
        }
        connection.close();
    }

    public void onLoggedIn(long userId, long imageId, String name,
                           String thumbnailSize) {
        session.setUserId(userId);
        session.setImageId(imageId);
        session.requestImage();
        session.setTitle(name);

        int[] viewport = TextUtil.parseSize(thumbnailSize);
        thumbnailWidth = viewport[0];
        thumbnailHeight = viewport[1];
        bigImageWidth = thumbnailWidth * 2;
        bigImageHeight = (thumbnailHeight << 1);

        //initialise start-up screens
        if (newsScreen == null) {
            OverlayScreen.clearTabs();
            newsScreen = new NewsScreen();
            sendUpdateScreen = new SendUpdateScreen();
            unreadNotificationsScreen = new NotificationsScreen("N", "UNNLG", 0);
            commentsForm = new CommentsForm();
            inboxScreen = new InboxScreen();
            friendsScreen = new FriendsScreen();
            profileScreen = new ProfileScreen();
            friendProfileScreen = new FriendProfileScreen();
            friendMenuScreen = new FriendMenuScreen();
            userFriendsScreen = new UserPostsScreen();
            searchScreen = new SearchScreen();
            photoUpdateScreen = new CommentsScreen();
            photoScreen = new PhotoScreen();
            messageComposer = new MessageComposer();

            System.gc();
            peakFreeMemory = runtime.freeMemory();
        }

        if (session.getStage() == 4) {
            new ConfirmScreen(
                    "Hi " + TextUtil.firstWord(name) +
                    ", welcome to Palvine!\n\n" +
                    "Now that you're registered, we'd like to help you find your friends and setup your profile.",
                    Defaults.getInstance( (byte) 0)).show();
            return;
        }
        else {
            sendRegistrationDone();
        }
    }

    public static void sendRegistrationDone() {
        session.setStage((byte) 5);

        requestFriendList(session.getUserId());
        //request the unread notification count
        connection.sendLine("UNNCG");
    }

    public static void showHome() {
        if (!initialized) {
            inboxScreen.loadInbox();
        }

        connection.sendPair("UUMG", "UM");

        if (initialized) {
            return;
        }
        String lastUsedTab = recordStore.getString("lut");
        if (lastUsedTab == null) {
            newsScreen.show();
        }
        else {
            OverlayScreen.getTab(Integer.parseInt(lastUsedTab)).show();
        }
        initialized = true;
    }

    protected void pauseApp() {
        setPaused(true);
    }

    public static synchronized void setPaused(boolean pause) {
        paused = pause;
    }

    public static synchronized boolean isPaused() {
        return paused;
    }

    protected void destroyApp(boolean unconditional) {
        shutdown();
    }


    public void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable ex) {
        }
        timer = null;
    }


    public void shutdown() {
        try {
            cancelTimer();
            if (inboxScreen != null) {
                inboxScreen.saveInbox();
            }
            recordStore.putString("lut", OverlayScreen.getSelectedTab() + "");
            if (connection != null && connection.getConnectionState() == 2) {
                connection.sendLine("UD");
            }
            closeConnection();
            recordStore.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    public static String[] buildClientInfo() {
        String[] data = {
                        "LS",
                        session.getMobile(),
                        midlet.getAppProperty("u"),
                        session.getPassword(),
                        GameScreen.platformName,
                        midlet.getAppProperty("b"),
                        System.getProperty("microedition.platform"),
                        System.getProperty("device.model"),
                        System.getProperty("device.firmware"),
                        getVersionString(),
                        GameScreen.screenWidth + "x" +
                        GameScreen.screenHeight,
                        Theme.textFont.getHeight() +
                        "",
                        Theme.headerFont.getHeight() +
                        "",
                        Theme.captionFont.getHeight() +
                        "",
                        recordStore.getFreeSpace() +
                        "",
                        GameScreen.connectionMode +
                        "",
                        GameScreen.softKeyLeft + "",
                        GameScreen.softKeyRight + "",
                        (GameScreen.softKeyBack == Integer.MIN_VALUE ? "null" :
                         GameScreen.softKeyBack + "")
        };

        return data;
    }

    public static String getVersionString() {
        return "v" + midlet.getAppProperty("MIDlet-Version");
    }

    public static InputStream getResourceStream(String name) {
        InputStream is = null;
        try {
            is = midlet.getClass().getResourceAsStream(name);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return is;
    }

    public static void requestFriendList(long userId) {
        connection.sendPair("UFG", userId + "");
    }

    public static void requestProfile(long userId) {
        connection.sendPair("UBG", userId + "");
    }

    public static void sendProfileSave(String mode) {
        connection.sendPair("PEC", mode);
    }

    public static void sendProfileDiscard(String mode) {
        connection.sendPair("PED", mode);
    }

    public static void sendProfileEdit(String name, String fieldName, String value) {
        connection.sendQuad("PFE", name,
                            fieldName,
                            value);
    }

    public static void sendMobileNumber(String number) {
        connection.sendTriple("RFV", "mobileNumber", session.getCountry() + "\u0002" +
                              number);
    }

    public static void sendRegistrationCode(String code) {
        connection.sendTriple("RFV", "registrationCode",
                              session.getCountry() + "\u0002" +
                              session.getMobile() + "\u0002" + code);
    }

    public static void sendRegistrationField(String fieldName, String value) {
        connection.sendTriple("RFV", fieldName, value);
    }

    public static void requestRegistrationCode() {
        connection.sendTriple("RCS", session.getCountry(), session.getMobile());
    }

    public static void sendFriendAction(long userId, boolean invite) {
        connection.sendTriple("FAI", (invite ? "1" : "0"), userId + "");
    }

    public static void declineFriendRequest(long userId) {
        connection.sendPair("FRI", userId + "");
    }

    public static void sendInvite(String number, boolean smsOnly) {
        Vector vec = new Vector(1);
        vec.addElement(number);
        sendFriendList(vec, smsOnly);
    }

    public static void sendFriendList(Vector numbers, boolean smsOnly) {
        StringBuffer data = new StringBuffer(20);
        data.append("FAN");
        data.append(ServerConnection.separator);
        //'sms only'
        data.append(smsOnly ? "1" : "0");
        data.append(ServerConnection.separator);

        for (int i = 0; i < numbers.size(); i++) {
            data.append( (String) numbers.elementAt(i));
            if (i != numbers.size() - 1) {
                data.append(ServerConnection.separator);
            }
        }

        connection.sendLine(data.toString());
    }

    public static void requestUserUpdates(String screenName, long userId,
                                          int limit) {
        connection.sendQuad("UULG",
                            screenName, userId + "", limit + "");
    }

    public static UpdateItem parseRecord(String[] friends, int offset,
                                         boolean fixed) {
        UpdateItem msgs = null;
        String action = friends[offset];

        if (action.equals("FAU")) {
            if (friends[offset + 2].equals("I")) {
                msgs = new Record(friends[offset + 1],
                                  friends[offset + 3],
                                  friends[offset + 4], friends[offset + 5],
                                  friends[offset + 6], friends[offset + 7],
                                  friends[offset + 8],
                                  friends[offset + 9],
                                  friends[offset + 10]);
            }
            else if (friends[offset + 2].equals("S")) {
                msgs = new Record(friends[offset + 1],
                                  friends[offset + 3],
                                  friends[offset + 4], friends[offset + 5],
                                  friends[offset + 6], friends[offset + 7],
                                  friends[offset + 8],
                                  friends[offset + 9],
                                  friends[offset + 10]);
            }
            else if (friends[offset + 2].equals("FI")) {
                msgs = new Record(friends[offset + 1],
                                  friends[offset + 3],
                                  friends[offset + 4], friends[offset + 5],
                                  friends[offset + 6], friends[offset + 7],
                                  friends[offset + 8],
                                  friends[offset + 9],
                                  friends[offset + 10]);
            }
            else if (friends[offset + 2].equals("FS")) {
                msgs = new Record(friends[offset + 1],
                                  friends[offset + 3],
                                  friends[offset + 4], friends[offset + 5],
                                  friends[offset + 6], friends[offset + 7],
                                  friends[offset + 8],
                                  friends[offset + 9],
                                  friends[offset + 10]);
            }
        }
        else if (action.equals("PIU")) {
            if (friends[offset + 2].equals("I") ||
                friends[offset + 2].equals("FI")) {
                ProfilePhotoItem update = new ProfilePhotoItem(
                        friends[offset + 1],
                        friends[offset + 3],
                        friends[offset + 4], friends[offset + 5],
                        friends[offset + 6],
                        friends[offset + 7], friends[offset + 8],
                        friends[offset + 9]);
                msgs = update;
                if (fixed) {
                    update.getUser().setImageId(update.getPhotoId());
                    update.getUser().requestImage();
                }
            }
        }
        else if (action.equals("TU")) {
            if (friends[offset + 2].equals("I") ||
                friends[offset + 2].equals("FI")) {
                msgs = new Record2(friends[offset + 1],
                                   friends[offset + 3],
                                   friends[offset + 4], friends[offset + 5],
                                   friends[offset + 6],
                                   friends[offset + 7], friends[offset + 8]);
            }
        }
        else if (action.equals("LIU")) {
            if (friends[offset + 2].equals("I") ||
                friends[offset + 2].equals("FI")) {
                msgs = new ListItem(friends[offset + 1],
                                    friends[offset + 3], friends[offset + 4],
                                    friends[offset + 5], friends[offset + 6],
                                    friends[offset + 7], friends[offset + 8],
                                    0,
                                    friends[offset + 9]);
            }
        }
        else if (action.equals("SIU")) {
            if (friends[offset + 2].equals("I") ||
                friends[offset + 2].equals("FI")) {
                msgs = new ListItem(friends[offset + 1],
                                    friends[offset + 3], friends[offset + 4],
                                    friends[offset + 5], friends[offset + 6],
                                    friends[offset + 7], friends[offset + 8],
                                    1,
                                    friends[offset + 9]);
            }
        }
        else if (action.equals("CU")) {
            msgs = new FriendInvitation(friends[offset + 1], friends[offset + 3],
                                        friends[offset + 4], friends[offset + 5],
                                        friends[offset + 6],
                                        friends[offset + 7], friends[offset + 8],
                                        friends[offset + 9],
                                        friends[offset + 10],
                                        friends[offset + 11],
                                        friends[offset + 12]);
        }
        return msgs;
    }

    public static Notification parseSummary(String[] nfs, int ptr) {
        Notification notificationForm = null;
        String category = nfs[ptr];

        if (category.equals("UUC")) {
            notificationForm = new Invitation(nfs[ptr + 1],
                                              nfs[ptr + 2], nfs[ptr + 3],
                                              nfs[ptr + 4],
                                              nfs[ptr + 5], nfs[ptr + 6],
                                              nfs[ptr + 7],
                                              nfs[ptr + 8],
                                              nfs[ptr + 9], nfs[ptr + 10]);
        }
        else if (category.equals("FA")) {
            notificationForm = new ProfileData(nfs[ptr + 1],
                                               nfs[ptr + 2], nfs[ptr + 3],
                                               nfs[ptr + 4],
                                               nfs[ptr + 5], nfs[ptr + 6]);
        }

        return notificationForm;
    }

    public static void vibrate() {
        if (! (session.alertVibrate)) {
            return;
        }

        (new VibrationThread()).start();
    }
}
