/*
 * Parses a high-score reply into four parallel arrays holding one id, name, score and label per
 * entry, with size counting the rows begun. readFrom reads the header and the rows, growing the
 * arrays through ensureCapacity, which never allocates beyond the announced count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScoreTable
{

    public int status;
    public int size;
    public int ids[];
    public String names[];
    public int scores[];
    public String labels[];

    public ScoreTable()
    {
    }

    public final int readFrom(DataInputStream in)
    {
        int retCode = 0;
        try
        {
            // Header: a string and an int are skipped, status is kept, another int is skipped,
            // then the entry count is read; a negative count makes the result -1.
            in.readUTF();
            in.readInt();
            status = in.readInt();
            in.readInt();
            int count = in.readInt();
            if(count < 0)
                throw new IOException();
            size = 0;
            retCode = count;
            for(int i = 0; i < count; i++)
            {
                ensureCapacity(i, count);
                // size is raised before the row is read, so a row cut off by an IOException still
                // counts; its unread fields keep old values, and only the label is nulled first.
                size = i + 1;
                ids[i] = in.readInt();
                names[i] = in.readUTF();
                scores[i] = in.readInt();
                labels[i] = null;                
		            labels[i] = in.readUTF();
            }

        }
        catch(IOException e)
        {
            retCode = -1;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch(IOException e)
            {
            }
        }
        // Returns the entry count, or -1 on any read error; the stream is closed in either case.
        return retCode;
    }

    private void ensureCapacity(int index, int count)
    {
        // The arrays are reused by later reads, so slots past size may still hold rows from an
        // earlier table.
        int capacity = ids == null ? 0 : ids.length;
        if(index < capacity)
            return;
        // Capacity doubles but is capped at count: for a count of 10 it goes 1, 2, 4, 8, then 10.
        int newCapacity = Math.min(count, Math.max(index + 1, capacity * 2));
        int newIds[] = new int[newCapacity];
        String newNames[] = new String[newCapacity];
        int newScores[] = new int[newCapacity];
        String newLabels[] = new String[newCapacity];
        if(capacity > 0)
        {
            System.arraycopy(ids, 0, newIds, 0, capacity);
            System.arraycopy(names, 0, newNames, 0, capacity);
            System.arraycopy(scores, 0, newScores, 0, capacity);
            System.arraycopy(labels, 0, newLabels, 0, capacity);
        }
        ids = newIds;
        names = newNames;
        scores = newScores;
        labels = newLabels;
    }
}
