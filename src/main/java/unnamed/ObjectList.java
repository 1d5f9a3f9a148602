/*
 * Growable array list of Objects that keeps insertion order. Capacity starts at 20 and grows by 5
 * whenever the list is full. get, set and swap index the backing array directly, so they are not
 * checked against size. The public paging and selection fields are left for callers; the list
 * itself never reads or changes them.
 */
package unnamed;

public final class ObjectList {
   private Object[] items;
   private int size;
   public int pageSize;
   public int firstShown;
   public int lastShown;
   public int selected;
   public int allyTarget;

   public ObjectList() {
      this(20);
   }

   public ObjectList(int capacity) {
      this.items = new Object[capacity];
   }

   public final Object get(int index) {
      return this.items[index];
   }

   /**
    * When full, copies into an array 5 slots larger, so the default list goes from 20 to 25.
    */
   public final void add(Object item) {
      if (this.size == this.items.length) {
         Object[] grown = new Object[this.items.length + 5];
         System.arraycopy(this.items, 0, grown, 0, this.size);
         this.items = grown;
      }

      this.items[this.size++] = item;
   }

   /**
    * Swaps rather than shifts: [a, b, c] with addAndMove(x, 0) becomes [x, b, c, a].
    */
   public final void addAndMove(Object item, int index) {
      this.add(item);
      this.swap(index, this.size - 1);
   }

   public final void set(Object item, int index) {
      this.items[index] = item;
   }

   public final void swap(int first, int second) {
      Object tmp = this.items[first];
      this.items[first] = this.items[second];
      this.items[second] = tmp;
   }

   /**
    * Fills the hole with the last item, so removal is constant time but order is lost.
    */
   public final void removeSwapLast(int index) {
      this.items[index] = this.items[this.size - 1];
      this.items[this.size - 1] = null;
      --this.size;
   }

   /**
    * Shifts later items left to keep their order, and clears the freed end slot.
    */
   public final void removeAt(int index) {
      System.arraycopy(this.items, index + 1, this.items, index, this.size - (index + 1));
      this.items[--this.size] = null;
   }

   /**
    * Removes only the first equal item; the stored items must be non-null because equals is called
    * on them.
    */
   public final void remove(Object o) {
      for(int i = 0; i < this.size; ++i) {
         if (this.items[i].equals(o)) {
            this.removeAt(i);
            break;
         }
      }

   }

   public final int size() {
      return this.size;
   }

   public final void clear() {
      for(int i = 0; i < this.size; ++i) {
         this.items[i] = null;
      }

      this.size = 0;
   }

   /**
    * Returns the first matching index, or -1 when the item is absent.
    */
   public final int indexOf(Object o) {
      int found = -1;

      for(int j = 0; j < this.size; ++j) {
         if (this.items[j].equals(o)) {
            found = j;
            break;
         }
      }

      return found;
   }
}
