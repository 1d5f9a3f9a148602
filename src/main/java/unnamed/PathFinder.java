package unnamed;

import dream.GameData;

/**
 * A* search over a byte grid, using a min-heap open list, per-cell flags and one node slot per
 * cell. One instance is reused across calls, and its state is cleared before each call returns.
 */
public final class PathFinder {
	private ObjectList path;

	private MoveStep[][] nodeGrid; // [row][col]
	private byte[][] cellFlags; // [row][col] 0x80 = opened, 0x40 = closed
	private MoveStep start;
	private MoveStep goal;
	private int iterations;
	private byte rows;
	private byte cols;
	/**
	 * Index 0 is unused, so the array needs rows*cols+1 slots.
	 */
	private MoveStep[] heap; // 1-based binary min-heap ordered by sum
	private int heapSize;

	public PathFinder(byte rows, byte cols) {
		this.rows = rows;
		this.cols = cols;
		this.start = new MoveStep((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		this.goal = new MoveStep((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		this.heap = new MoveStep[(this.rows * this.cols) + 1];
		this.nodeGrid = new MoveStep[this.rows][this.cols];
		this.cellFlags = new byte[this.rows][this.cols];
	}

	/**
	 * Creates the node for cell (row,col) with cost and Manhattan estimate, then sifts it up the
	 * heap. Each node's heapIndex field is kept equal to its heap index so that a cost decrease can
	 * sift it in place.
	 */
	private void insertNode(byte row, byte col, byte cost, MoveStep parent) {
		this.nodeGrid[row][col] = new MoveStep(row, col, cost,
				(byte) (1 * (Math.abs(this.goal.row - row) + Math.abs(this.goal.col - col))));
		this.nodeGrid[row][col].parent = parent;

		MoveStep move = this.nodeGrid[row][col];

		if (heapSize != heap.length - 1) {
			if (move != null) {
				this.heapSize++;
				int i = this.heapSize;

				while (i > 1 && move.sum < this.heap[i >> 1].sum) {
					this.heap[i >> 1].heapIndex = i;
					this.heap[i] = this.heap[i >> 1];
					i >>= 1;
				}

				this.heap[i] = move;
				this.heap[i].heapIndex = i;
			}
		}

		// As a byte this sets only bit 0x80, which marks the cell as opened.
		this.cellFlags[row][col] |= 0xffffff80;
	}

	public final ObjectList findPath(int startRow, int startCol, int goalCol, int goalRow, int unused) {
		this.start.col = (byte) startRow;
		this.start.row = (byte) startCol;
		this.goal.col = (byte) goalCol;
		this.goal.row = (byte) goalRow;

		byte rows = this.rows, cols = this.cols;
		MoveStep endNode = null;

		this.heapSize = 0;
		int i;
		int stepCost;
		byte row, nextRow, nextCol;

		// The start node holds its row in col and its column in row, so it is passed as (col, row),
		// while neighbours are indexed [row][col].
		this.insertNode(this.start.col, this.start.row, (byte) 0, null);
		nextCol = nextRow = 0;
		stepCost = 0;
		this.iterations = 0;

		while (true) {
			if (this.heapSize == 0) {
				endNode = null;
				break;
			}

			MoveStep root = this.heap[1];

			MoveStep move = null;

			// Pops the root: the last element moves to index 1 and sifts down, with heapIndex updated
			// on every swap.
			if (this.heapSize != 0) {
				this.heap[this.heapSize].heapIndex = 1;

				this.heap[1] = this.heap[this.heapSize];

				this.heap[this.heapSize] = null;

				this.heapSize--;

				i = 1;

				while ((i << 1) <= this.heapSize) {
					int j = i << 1;
					if (j != this.heapSize && (this.heap[j].sum > this.heap[j + 1].sum)) {
						j++;
					}

					if (this.heap[i].sum <= this.heap[j].sum) {
						break;
					}
					MoveStep tmp = this.heap[i];
					this.heap[j].heapIndex = i;

					this.heap[i] = this.heap[j];
					tmp.heapIndex = j;

					this.heap[j] = tmp;
					i = j;
				}
				move = root;
			}

			MoveStep node = move;

			// The cell's grid slot is nulled once popped, so a later decrease-key cannot touch it.
			this.cellFlags[node.row][node.col] |= 0xffffff80;

			this.nodeGrid[node.row][node.col] = null;

			if (node.row == this.goal.row && node.col == this.goal.col) {
				endNode = node;
				break;
			}

			row = node.row;
			byte col = node.col;

			// Neighbours run right, down, up, left. Each bound check uses the byte-cast
			// coordinate, so -1 fails the >= 0 test.
			for (i = 3; i >= 0; i--) {
				switch (i) {
				case 0:
					if ((nextRow = (byte) (row - 1)) >= 0) {
						nextCol = col;
						stepCost = 1;
					} else {
						continue;
					}
					break;

				case 1:
					if ((nextCol = (byte) (col - 1)) >= 0) {
						nextRow = row;
						stepCost = 1;
					} else {
						continue;
					}
					break;
				case 2:
					if ((nextCol = (byte) (col + 1)) < cols) {
						nextRow = row;
						stepCost = 1;
					} else {
						continue;
					}
					break;
				case 3:
					if ((nextRow = (byte) (row + 1)) < rows) {
						nextCol = col;
						stepCost = 1;
					} else {
						continue;
					}
					break;
				}

				// Cells with value 1 on world grid layer 1 are impassable.
				boolean wall = GameData.camera.tileMap.layerCell(1, nextRow, nextCol) == 1;

				if (wall || (this.cellFlags[nextRow][nextCol] & 64) != 0) {
					continue;
				}
				// The neighbour is already open: relink it only if the new cost is lower, then
				// sift it up using its stored heapIndex.
				if ((this.cellFlags[nextRow][nextCol] & 128) != 0) {
					byte newG = (byte) (node.cost + stepCost);
					if (this.nodeGrid[nextRow][nextCol].cost > newG) {
						this.nodeGrid[nextRow][nextCol].cost = newG;
						this.nodeGrid[nextRow][nextCol].sum = (byte) (this.nodeGrid[nextRow][nextCol].cost + this.nodeGrid[nextRow][nextCol].estimate);
						this.nodeGrid[nextRow][nextCol].parent = node;

						int heapIndex = this.nodeGrid[nextRow][nextCol].heapIndex;
						if (heapIndex <= this.heapSize) {
							while (heapIndex > 1 && this.heap[heapIndex].sum < this.heap[heapIndex >> 1].sum) {
								MoveStep tmp = this.heap[heapIndex];
								this.heap[heapIndex >> 1].heapIndex = heapIndex;

								this.heap[heapIndex] = this.heap[heapIndex >> 1];
								tmp.heapIndex = heapIndex >> 1;
								this.heap[heapIndex >> 1] = tmp;

								heapIndex >>= 1;
							}
						}
					}
				} else {
					this.insertNode(nextRow, nextCol, (byte) (node.cost + stepCost), node);
				}
			}

			// Bit 0x40 marks the cell closed so later expansions skip it.
			this.cellFlags[node.row][node.col] |= 0x40;

			// The search gives up after 22 expansions and returns the route to the last expanded
			// node, so a distant goal yields a partial path.
			if (this.iterations++ > 20) {
				endNode = node;
				break;
			}
		}

		for (i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.cols; j++) {
				this.nodeGrid[i][j] = null;

				// Only bit 0 survives the reset. The open and closed bits are cleared for the next
				// search.
				this.cellFlags[i][j] = (byte) (this.cellFlags[i][j] & 1);
			}

		}

		for (i = 0; i < this.heap.length; i++) {
			this.heap[i] = null;
		}

		MoveStep move = endNode;

		if (endNode == null) {
			return null;
		}
		this.path = new ObjectList();
		// The path runs from the end node back toward the start. Entries are {col, row}, tile {x, y}, and the start
		// cell itself is excluded.
		while (move.parent != null) {
			int[] p = new int[] { move.col, move.row };
			this.path.add(p);
			move = move.parent;
		}

		return this.path;
	}

}
