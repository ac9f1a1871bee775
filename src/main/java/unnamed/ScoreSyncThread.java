/*
 * Runs one score-server task per thread and reports its outcome by setting Table.nextState. The
 * constructor records the task number and marks the new task as current; run dispatches on that
 * number to a submit, recommendation, nickname, login, high-score or cached-score routine, each
 * going through HighScoreClient or NetworkUtil. The static fields hold the shared player identity
 * (nickname, guest, mode), which init reads from application properties and the record store
 * before any task runs. Each routine first sets resultCode to its failure state and posts a state
 * only while isCurrent holds, so an abandoned or superseded task posts nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class ScoreSyncThread extends Thread
{

    private int taskType;
    private String userName;
    private String sessionToken;
    private int score;
    /**
     * True only when init found UNITYDEPLOYED positive, OPERATORCOMMUNITY set, and either demo
     * mode or a known community.
     */
    public static boolean deployed = false;
    /**
     * One MODE_ bit after init, or 0 when not deployed; playAsGuest may add MODE_DEMO, turning 8
     * into 9, for example.
     */
    public static int mode = 0;
    public static StringBuffer nickname = null;
    public static boolean guest = false;
    public static ScoreTable scoreTable;
    /**
     * Result of the submit in task 30: positive on success, zero or negative on failure.
     */
    public static int lastResult;
    /**
     * Receives the reply text when a cached score is resent.
     */
    public static StringBuffer outputBuffer = new StringBuffer();
    public static int pendingScore;
    public static long startTime;
    /**
     * Failure state of the running routine, set at its start and posted when the server call
     * fails.
     */
    public static int resultCode;
    /**
     * The most recently constructed task; only it may post a state or clear Table.running.
     */
    private static Thread current;
    /**
     * Mode values are single bits so playAsGuest can OR the demo bit onto an existing mode.
     */
    private static final int MODE_DEMO = 1;
    private static final int MODE_SPR = 2;
    private static final int MODE_CNG = 4;
    private static final int MODE_IPC = 8;

    public static final void init(MIDlet midlet)
    {
        String byDeployed = midlet.getAppProperty("UNITYDEPLOYED");
        String communityName = midlet.getAppProperty("OPERATORCOMMUNITY");
        String byDemo = midlet.getAppProperty("UNITYDEMOMODE");
        int value = 0;

        try
        {
            if(byDeployed != null)
                value = Integer.parseInt(byDeployed);
        }
        catch(NumberFormatException ne)
        {
        }

        // An unknown community turns deployed back off and leaves mode at 0; a demo flag of
        // exactly "Y" wins over any community.
        if(value > 0 && communityName != null)
        {
            deployed = true;
            if(byDemo != null && byDemo.equals("Y"))
                mode = MODE_DEMO;
            else if(communityName.equals("SPR"))
                mode = MODE_SPR;
	    else if(communityName.equals("CNG"))
                mode = MODE_CNG;
	    else if(communityName.equals("IPC"))
                mode = MODE_IPC;
            else
                deployed = false;
        }

        // A stored empty name is treated as no name, which makes isUnregistered true.
        nickname = TextPager.loadPlayerName();
        if(nickname != null && nickname.length() == 0)
            nickname = null;

        scoreTable = new ScoreTable();
    }

    public static final boolean isUnregistered()
    {
        return nickname == null;
    }    
    
    /**
     * Makes the default name the nickname, turns on the demo bit and stores the resulting mode in
     * settings slot 4.
     */
    public static void playAsGuest()
    {
        nickname = new StringBuffer();
        nickname.append(GameCanvas.font.getText(488));
        guest = true;
        mode |= MODE_DEMO;
        GameCanvas.settings[4] = mode;
    }

    /**
     * Also saves the name through TextPager and clears guest, so a successful login or nickname
     * fetch ends guest play.
     */
    private static void setNickname(StringBuffer sb)
    {
        nickname = sb;
        TextPager.savePlayerName(nickname);
        guest = false;
    }

    public ScoreSyncThread(int task, String userName, String sessionToken, int score)
    {
        taskType = task;
        this.userName = userName;
        this.sessionToken = sessionToken;
        this.score = score;
        startTime = System.currentTimeMillis();
        // Set before the thread starts; run clears it unless a newer task has started, and each
        // task skips posting a state if it has been cleared elsewhere or a newer task has started.
        Table.running = true;
        current = this;
    }

    /**
     * True only for the task that is still current and not cancelled; routines check it after each
     * blocking call.
     */
    private static boolean isCurrent()
    {
        return Table.running && current == Thread.currentThread();
    }

    public final void run()
    {
        // Not under the frame lock: frames go on while the network blocks, so page 56 can time
        // out or be left with the back key (which clears Table.running).
        {
            // Task numbers: 25 submits the score, 26 logs in, 27 fetches the nickname, 28 asks for
            // recommendations, 29 loads the high-score table and 30 resends any cached score
            // before submitting the new one; any other number does nothing.
            switch(taskType)
            {
            default:
                break;

            case 29:
                loadScores();
                break;

            case 27:
                fetchNickname();
                break;

            case 26:
                loginUser(userName, sessionToken);
                break;

            case 25:
                submitScore(score);
                break;

            case 28:
                recommendGames();
                break;

            // The cached score is resent first because a failed submit below overwrites the single
            // cached value; resultCode 48 is what the failure path posts.
            case 30:
                resultCode = 48;
                loadScoreCache();
                lastResult = 0;
                saveScoreCache(score);
                break;
            }
            // If a newer task has replaced current, this one must not clear the flag that task
            // set.
            if(current == this)
                Table.running = false;
        }
    }

    private void submitScore(int score)
    {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        int response = 0;
        // Any exception leaves response at 0, so the failure state 54 is posted.
        resultCode = 54;
        try
        {
            conn = NetworkUtil.openConnection();
            // Request ordinal 1, followed by the command name and the score, after the header that
            // openRequest writes.
            dos = NetworkUtil.openRequest(conn, 1);

            dos.writeUTF("M7RateGame");
            dos.writeInt(score);

            dis = NetworkUtil.openResponse(conn);
            response = dis.readInt();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            NetworkUtil.closeQuietly(dis, dos, conn);
            if(isCurrent())
                if(response <= 0)
                    Table.nextState = resultCode;
                else
                {
                    // On a positive reply, the thread's userName becomes text variable 5 before
                    // state 55 is posted.
                    BitmapFont.setVariable(5, userName);
                    Table.nextState = 55;
                }
        }
    }

    private static void recommendGames()
    {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        int n = 0;
        resultCode = 51;
        try
        {
            conn = NetworkUtil.openConnection();
            dos = NetworkUtil.openRequest(conn, 1);
            dos.writeUTF("M7RecommendGame");
            // The reply is an int, then, if it is positive, a count and that many strings. The
            // strings are read and discarded, so only the first int decides between 50 and 51.
            n = (dis = NetworkUtil.openResponse(conn)).readInt();
            if(n > 0)
            {
                int count = dis.readInt();
                for(int i = 0; i < count; i++)
                    dis.readUTF();

            }
        }
        catch(Exception ex)
        {
            // A reply cut short after a positive first int still counts as a failure.
            n = 0;
        }
        finally
        {
            NetworkUtil.closeQuietly(dis, dos, conn);
            if(isCurrent())
                if(n > 0)
                {
                    Table.nextState = 50;
                } else
                {
                    Table.nextState = resultCode;
                }
        }
    }

    private static void fetchNickname()
    {
        resultCode = 38;
        StringBuffer sb = new StringBuffer();
        // Result codes: a positive result stores the nickname and posts 37, 0 posts 38, -40 posts
        // 39, and any other value posts nothing, leaving the state as it is.
        int result = HighScoreClient.lookupUserProperty("nickname", sb);
        if(!isCurrent())
            return;
        if(result > 0)
        {
            setNickname(sb);
            Table.buffer.setLength(0);
            // Table.buffer is shared, so it is cleared before the short form of the name is built
            // into it for text variable 1.
            Game.appendShortName(Table.buffer, nickname.toString());
            BitmapFont.setVariable(1, Table.buffer.toString());
            result = 37;
        }
        else if(result == 0)
        {
            result = resultCode;
        }
        else if(result == -40)
        {
            result = 39;
        }
        else
        {
            return;
        }
        Table.nextState = result;
    }

    private static void loginUser(String username, String token)
    {
        resultCode = 42;
        Table.buffer.setLength(0);
        // Only a mode of exactly MODE_IPC sends no token; after playAsGuest turns 8 into 9, for
        // example, the token is sent again.
        int result = mode != 8 ? HighScoreClient.registerUser(username, token, Table.buffer) : HighScoreClient.registerUser(username, null, Table.buffer);
        if(!isCurrent())
            return;

        if(result > 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(username);
            setNickname(sb);
            Game.playerName = username;
            result = 41;
        }
        else if(result == 0)
        {
            // A zero result falls back to guest play before the failure state 42 is posted; any
            // negative result posts 43.
            playAsGuest();
            result = resultCode;
        }
        else
        {
            result = 43;
        }
        Table.nextState = result;
    }

    private static void loadScores()
    {
        resultCode = 46;
        // A null stream posts 46. Otherwise the table is parsed in place, settings slot 17 records
        // whether its status was zero, and state 45 or 44 follows depending on whether size ended
        // above zero.
        DataInputStream dis = HighScoreClient.getHighScoreStream(0, 10, null);
        if(!isCurrent())
            return;
        if(dis != null)
        {
            scoreTable.readFrom(dis);
            NetworkUtil.closeQuietly(dis, null, null);
            GameCanvas.needsRepaint = true;
            GameCanvas.settings[17] = scoreTable.status == 0 ? 0 : 1;
            Table.nextState = scoreTable.size > 0 ? 45 : 44;
            NetworkUtil.closeQuietly(dis, null, null);
            GameCanvas.needsRepaint = true;
            return;
        } else
        {
            Table.nextState = resultCode;
            return;
        }
    }

    /**
     * The "scorecache" record holds at most one pending score, with 0 meaning none. A missing
     * record raises an IOException that is swallowed. A nonzero score is resubmitted, and only on
     * success is the record overwritten with 0, so a failed resend keeps it for next time.
     */
    private static void loadScoreCache()
    {
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try
        {
            bis = TextPager.readRecord("scorecache");
            if(bis == null)
                throw new IOException();
            int s;
            if((s = (dis = new DataInputStream(bis)).readInt()) != 0 && HighScoreClient.submitScore(s, null, null, outputBuffer) > 0)
            {
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                try
                {
                    dos = new DataOutputStream(baos = new ByteArrayOutputStream());
                    dos.writeInt(0);
                    TextPager.writeRecord("scorecache", baos);
                }
                catch(IOException ex)
                {
                }
                finally
                {
                    try
                    {
                        if(baos != null)
                        {
                            baos.close();
                            baos = null;
                        }
                        if(dos != null)
                        {
                            dos.close();
                            dos = null;
                        }
                    }
                    catch(IOException ioexception)
                    {
                    }
                }
            }
        }
        catch(IOException ioexception1)
        {
        }
        finally
        {
            try
            {
                if(bis != null)
                {
                    bis.close();
                    bis = null;
                }
                if(dis != null)
                {
                    dis.close();
                    dis = null;
                }
            }
            catch(IOException ioexception2)
            {
            }
        }
    }

    private static void saveScoreCache(int score)
    {
        Table.buffer.setLength(0);
        lastResult = HighScoreClient.submitScore(score, null, null, Table.buffer);
        // A failed submit is cached even when its task was left, as page 48 says.
        if(lastResult <= 0)
        {
            if(isCurrent())
                Table.nextState = resultCode;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try
            {
                dos = new DataOutputStream(baos = new ByteArrayOutputStream());
                // The record keeps one int, so this replaces whatever was cached; a failed resend
                // of 500 followed by a failed submit of 700 leaves 700.
                dos.writeInt(score);
                TextPager.writeRecord("scorecache", baos);
            }
            catch(IOException ex)
            {
            }
            finally
            {
                try
                {
                    if(baos != null)
                    {
                        baos.close();
                        baos = null;
                    }
                    if(dos != null)
                    {
                        dos.close();
                        dos = null;
                    }
                }
                catch(IOException ioexception)
                {
                }
            }
        } else if(isCurrent())
        {
            // On success nothing is cached, and 49 is posted only while the task is current.
            Table.nextState = 49;
        }
    }  
}
