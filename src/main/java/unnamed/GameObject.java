/*
 * Abstract base for game entities that keeps all per-object state in public fields. setup fills an
 * object from a short record: it takes the frame id from record[0], runs the subclass hook
 * initialize, resets the status, path and script id, and then copies behaviour flags from
 * GameData.propertyTable. Subclasses must supply paint, update and think. Until setup runs, every
 * field except enabled keeps its Java default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import dream.GameData;

public abstract class GameObject
{
    public int element;
    public int scriptId;
    /**
     * Copied from record[0] by setup and used as the key when looking up the property row.
     */
    public int frameId;
    public int level;
    public int facing;
    public int state;
    public int removeCountdown;
    public int sequence;
    public int frame;
    public byte playMode;
    public int screenX;
    public int screenY;
    public int moveFromX;
    public int moveFromY;
    public int health;
    public int moveToY;
    public int moveSteps;
    public int lives;
    public int stage;
    public String name;
    public String spriteName;
    public String altSpriteName;
    public int targetTileX;
    public int targetTileY;
    public int[] values;
    public int attackPower;
    public int defense;
    public int spriteWidth;
    public int energy;
    public Animator animation;
    public ObjectList skillList;
    public boolean visible;
    public boolean hidden;
    public boolean dead;
    public String tag;
    public int[][][] hitBoxes;
    public int depth;
    public boolean paused;
    public boolean selected;
    public int wanderMinX;
    public int wanderMinY;
    public int wanderMaxX;
    public int wanderMaxY;
    public byte moveSpeed;
    public boolean grounded;
    public boolean falling;
    public ObjectList path;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int attackStat;
    public int defenseStat;
    public int speedStat;
    public byte status;
    public byte arrived;
    public boolean solid;
    public boolean showsCursor;
    public boolean enabled;
    public boolean talkable;
    public boolean showsBubble;
    public boolean facesHero;
    public boolean pushable;
    public boolean canBeHit;
    public byte attackGroup;
    public byte drawBand;
    // Battle: party or enemy slot.
    public int slotIndex;
    
    
    /**
     * Only enabled is set here, so an object is enabled before setup ever runs.
     */
    public GameObject()
    {
        this.enabled = true;
    }
    
    /**
     * Only record[0] is read. initialize runs after frameId is assigned, so a subclass hook can
     * already use it. loadProperties runs last, so a matching table row overwrites any flags that
     * initialize set. Each call replaces path with a new empty ObjectList.
     */
    public final void setup( final short[] record )
    {
        this.frameId = record[0];
        this.initialize();
        this.status = 7;
        this.path = new ObjectList();
        // The script id is reset to -1 after initialize, so any id set there is overwritten.
        this.scriptId = -1;
        this.loadProperties( this.frameId );
    }
    
    // The property table holds rows of 10 values, keyed by the id in the first column
    protected final void loadProperties( final int id )
    {
        // Integer division drops any partial trailing row. The scan stops at the first row whose
        // id matches, and if no row matches, every flag keeps its previous value.
        for ( int i = 0; i < GameData.propertyTable.length / 10; ++i )
        {
            if ( id == GameData.propertyTable[i * 10] )
            {
                // Only a stored 1 counts as true. For row index 2, the id sits at offset 20 and
                // the flags at offsets 21 to 27.
                this.solid = (GameData.propertyTable[i * 10 + 1] == 1);
                this.showsCursor = (GameData.propertyTable[i * 10 + 2] == 1);
                this.talkable = (GameData.propertyTable[i * 10 + 3] == 1);
                this.showsBubble = (GameData.propertyTable[i * 10 + 4] == 1);
                this.facesHero = (GameData.propertyTable[i * 10 + 5] == 1);
                this.pushable = (GameData.propertyTable[i * 10 + 6] == 1);
                this.canBeHit = (GameData.propertyTable[i * 10 + 7] == 1);
                // The last two columns are narrowed to byte, so values outside -128..127 wrap.
                this.attackGroup = (byte)GameData.propertyTable[i * 10 + 8];
                this.drawBand = (byte)GameData.propertyTable[i * 10 + 9];
                return;
            }
        }
    }
    
    /**
     * Both coordinates are cut to 16 bits, so 40000 is stored as -25536.
     */
    public final void setScreenPosition( final int screenX, final int screenY )
    {
        this.screenX = (short)screenX;
        this.screenY = (short)screenY;
    }
    
    public abstract void paint( final Graphics g );
    
    public void initialize()
    {
    }
    
    public abstract void update( final int state );
    
    public abstract void think();
}
