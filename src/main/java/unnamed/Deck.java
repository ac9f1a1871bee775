/*
 * Keeps a 52-card deck of packed bytes and a draw position. The constructor fills it by rank, then
 * suit; shuffle permutes it and resets the position; both draw methods take cards from the
 * position onward.
 */
package unnamed;

public final class Deck
{
    public byte cards[];
    public int position;
    public Deck()
    {
        cards = new byte[52];
        initCards();
    }

    private void initCards()
    {
        int index = 0;  
        for(int i = 1; i <= 13; i++)
        {
            for(int j = 1; j <= 4; j++)
            {
                cards[index] = Game.packCard(i, j);
                index++;
            }
        }
        position = 0;
    }          

    public final void shuffle()
    {
        for (int i = 0; i < 52; i++)
        {
            // j falls in i..51, so card i swaps with itself or a later card; at i = 51 it can only
            // stay put.
            int r = GameCanvas.random.nextInt() % (52 - i);
            int j = i + (r < 0 ? -r : r);
            byte temp = cards[j];
            cards[j] = cards[i];
            cards[i] = temp;
        }
        position = 0;
    }

    public final byte draw()
    {
        byte ret = cards[position];
        position++;
        return ret;
    }

    /**
     * Swaps c into the draw position so that draw returns it. If c was already drawn or is absent,
     * the next card is returned instead.
     */
    public final byte drawCard(byte c)
    {
        for(int i = position; i < cards.length; i++)
        {
            if(cards[i] == c)
            {
                byte temp = cards[position];
                cards[position] = cards[i];
                cards[i] = temp;
                break;
            }
        }

        return draw();
    }
}
