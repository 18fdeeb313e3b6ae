import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: animation time, box overlap and the save buffer's format. */
public class RulesTest {

    /** The tutorial sheet: animation 2 is 13 frames of 100 ms, 0 loops on one frame. */
    static Cell2 tutorialActor(int animation) throws Exception {
        Phone.start();
        Cursor sheet = ResourceLoader.loadCursor(9216);
        sheet.setSprites(ResourceLoader.loadSprites(9217));
        Cell2 actor = new Cell2();
        actor.setCursor(sheet);
        actor.setAnimation(animation);
        return actor;
    }

    @Test
    public void anAnimationThatEndsStopsOnItsLastFrameAtItsExactLength() throws Exception {
        Cell2 actor = tutorialActor(2);
        int updates = 0;
        while (actor.update(40))
            updates++;
        assertEquals(32, updates);
        assertEquals(1300, actor.getTime());
        assertEquals(12, actor.getFrame());
        assertFalse(actor.update(40));
        assertEquals(1300, actor.getTime());
        actor.setAnimation(2);
        assertEquals(0, actor.getTime());
        assertEquals(0, actor.getFrame());
    }

    @Test
    public void aLoopingAnimationKeepsCounting() throws Exception {
        Cell2 actor = tutorialActor(0);
        for (int i = 0; i < 200; i++)
            assertTrue(actor.update(40));
        assertEquals(8000, actor.getTime());
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareAPixel() {
        Cell a = box(0, 0, 20, 20);
        assertTrue(a.overlaps(box(19, 19, 6, 6)));
        assertFalse(a.overlaps(box(20, 0, 6, 6)));
        assertFalse(a.overlaps(box(0, 20, 6, 6)));
        assertFalse(a.overlaps(new Cell()));
    }

    static Cell box(int x, int y, int w, int h) {
        Cell c = new Cell();
        c.x = x;
        c.y = y;
        c.width = w;
        c.height = h;
        return c;
    }

    @Test
    public void theSaveBufferReadsBackWhatWasWritten() {
        BaseScreen.writeBuffer = new byte[64];
        BaseScreen.writePos = 0;
        BaseScreen.writeByte(-3);
        BaseScreen.writeInt(-123456789);
        BaseScreen.writeBoolean(true);
        BaseScreen.writeString("Zo\u00eb");
        BaseScreen.readBuffer = BaseScreen.writeBuffer;
        BaseScreen.readPos = 0;
        assertEquals(-3, BaseScreen.readByte());
        assertEquals(-123456789, BaseScreen.readInt());
        assertTrue(BaseScreen.readBoolean());
        assertEquals("Zo\u00eb", BaseScreen.readString());
        assertEquals(BaseScreen.writePos, BaseScreen.readPos);
    }
}
