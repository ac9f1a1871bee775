/*
 * Plays short sounds through the Nokia Sound API from a table of byte arrays loaded from
 * resources. resize sets the table length and loadSound fills a slot from SoundAssets.soundFiles.
 * playOnce and playLooped stop any current sound and then build or reuse one Sound object for the
 * requested slot. Only one Sound exists at a time, tracked by currentIndex, and the active flag
 * gates playing and stopping; turning it off releases that object.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer
{    
    public Sound sound;
    private byte[][] soundData;
    private byte[] soundTypes;    
    public boolean active;
    /**
     * Number of slots; loadSound rejects any slot at or past it.
     */
    private int count;
    /**
     * Slot the current Sound was built from, or -1 when none is held.
     */
    public int currentIndex;
    public static boolean enabled = true;
    public boolean playing = false;
    public static final String[] resourcePaths = SoundAssets.soundFiles;
    
    public SoundPlayer()
    {
        sound = null;
        active = false;
        currentIndex = -1;
        soundTypes = null;
        soundData = null;
        count = 0;
    }

    /**
     * When growing, existing slots and their types are carried over, and the new slots start empty
     * with type 0.
     */
    public final void resize(int size)
    {
        byte[][] oldData = soundData;
        byte[] oldTypes = soundTypes;

        soundData = new byte[size][];
        soundTypes = new byte[size];

        if (oldData != null)
        {
            for (int i = 0; i < count; i++)
            {
                soundData[i] = oldData[i];
                soundTypes[i] = oldTypes[i];
            }
        }

        for (int i = count; i < size; i++)
        {
            soundData[i] = null;
            soundTypes[i] = 0;
        }

        count = size;
    }
    
    public final void setActive(boolean active)
    {
        // release must run before the flag is cleared: it calls stopSound, which does nothing once
        // active is false.
        if(!active)
            release();
        this.active = active;        
    } 

    private void release()
    {
        stopSound();
        currentIndex = -1;
        playing = false;
        if(sound != null)
        {
            sound.release();
            sound = null;            
        }
    }

    public final boolean loadSound(int i, int file)
    {
        if (i >= count) return false;

        // The slot is cleared first, so a failed read leaves it empty rather than holding the old
        // sound. Type 1 is the format handed to the Sound constructor.
        soundData[i] = null;
        byte data[] = readResource(resourcePaths[file]);
        if (data != null)
        {
            soundData[i] = data;
            soundTypes[i] = 1;
            return true;
        }
        return false;
    }


    private void prepareSound(int index)
    {
        // A Sound already built for this slot is reused. If the constructor rejects the data,
        // sound stays null but currentIndex is still set, so later calls for the same slot do not
        // retry.
        if(active && soundData[index] != null && currentIndex != index)
        {
            release();            
            try
            {
                sound = new Sound(soundData[index], soundTypes[index]);
            }
            catch(java.lang.IllegalArgumentException ex)
            {
                sound = null;
            }
            currentIndex = index;
        }
    }       
    

    public final void playOnce(int index)
    {
        startSound(index, true);
    }

    public final void playLooped(int index)
    {
        startSound(index, false);
    }

    /**
     * once selects a loop count of 1 versus 0 (repeat until stopped) for Sound.play. An index at
     * or past the table length is not checked here.
     */
    private void startSound(int index, boolean once)
    {
        try
        {
            // A NullPointerException, such as from a table that was never sized, is caught, and
            // the call does nothing.
            if (!active || index < 0 || soundData[index] == null) return;
            stopSound();
            prepareSound(index);
            if (sound != null)
            {
                sound.play(once ? 1 : 0);
                playing = true;
            }
        }
        catch(NullPointerException npe)
        {
        }
    }
    
    public final void stopSound()
    { 
        try
        {
            if (!active) return;
            // playing is cleared whether or not a Sound object exists.
            if(playing)
            {
                if(sound != null)
                    sound.stop();            
                playing = false;
            }
        }
        catch(NullPointerException npe) 
        { 
        }
    }

    /**
     * Reads the whole resource one byte at a time. A missing resource gives a null stream whose
     * read throws, which is caught, so null is returned.
     */
    private byte[] readResource(String name)
    {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        byte[] buffer = null;
        try
        {
            is = getClass().getResourceAsStream(name);
            bos = new ByteArrayOutputStream();
            int ch;
            while((ch = is.read()) >= 0)
                bos.write(ch);

            buffer = bos.toByteArray();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            try
            {
                if(is != null)
                    is.close();

                if(bos != null)
                    bos.close();
            }
            catch(IOException e)
            {
            }
        }

        return buffer;
    }
    
}
