import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene's map of 16-pixel tiles in two layers. Layer 0 names the tile drawn from tiles.png.
 * In layer 1, -1 is ground that actors stand on and 0 or more is a cell nothing walks into;
 * GameCanvas.updateTiles marks the ground under each actor with its bucket.
 */
public class TileMap {

	private static final int TILE_SIZE = 16;

	public static int markCount;

	public static int[] markedCells = new int[31];

	public static byte[] cellCounts = new byte[31];

	public static short[] cellActors = new short[31 * 5];

	private static byte sceneCount;

	private static int mapId = -1;

	private static int columns;

	private static int rows;

	private static byte[][] layers;

	private static Image tiles;

	public static void setSceneCount(byte count) {
		sceneCount = count;
	}

	/**
	 * Another map drops the loaded cells and tiles, and -1 drops them for good.
	 */
	public static void setMap(int id) {
		if (id != mapId) {
			layers = null;
			tiles = null;
		}
		mapId = id;
	}

	/**
	 * map.bin starts with sceneCount + 1 offsets. A map is its width and height in cells, then
	 * layer 0 and layer 1 row by row, a byte a cell.
	 */
	public static void loadData(int id) {
		try {
			DataInputStream dis = GameCanvas.openDataStream("map.bin");
			int[] offsets = new int[sceneCount + 1];
			for (int i = 0; i < offsets.length; i++)
				offsets[i] = dis.readInt();
			dis.skip(offsets[id]);
			columns = dis.readShort();
			rows = dis.readShort();
			layers = new byte[2][columns * rows];
			dis.readFully(layers[0]);
			dis.readFully(layers[1]);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The one-step reload keeps the map, so only the actor marks are undone.
	 */
	public static void prepare() {
		for (int i = markCount - 1; i >= 0; i--)
			restoreCell((byte) 1, markedCells[i], (byte) -1);
		markCount = 0;
	}

	/**
	 * The tiles load once the scene's map is set.
	 */
	public static void initScene(int sceneId) {
		if (tiles == null)
			tiles = Utils.loadImage("tiles");
	}

	public static void dispose() {
		setMap(-1);
	}

	public static int tileWidth() {
		return TILE_SIZE;
	}

	public static int tileHeight() {
		return TILE_SIZE;
	}

	public static int mapWidth() {
		return columns * TILE_SIZE;
	}

	public static int mapHeight() {
		return rows * TILE_SIZE;
	}

	public static byte getCell(byte layer, int x, int y) {
		return layers[layer][y / TILE_SIZE * columns + x / TILE_SIZE];
	}

	/**
	 * The result is the cell's index, which restoreCell takes back.
	 */
	public static int markCell(byte layer, int x, int y, byte value) {
		int cell = y / TILE_SIZE * columns + x / TILE_SIZE;
		layers[layer][cell] = value;
		return cell;
	}

	public static void restoreCell(byte layer, int cell, byte value) {
		layers[layer][cell] = value;
	}

	/**
	 * Tiles first, then the actors bucketed in each cell on screen, row by row and in bucket order,
	 * so lower actors cover higher ones.
	 */
	public static void draw(Graphics g, int left, int top) {
		if (layers == null)
			return;
		int firstColumn = Math.max(0, left / TILE_SIZE);
		int firstRow = Math.max(0, top / TILE_SIZE);
		int lastColumn = Math.min(columns - 1, (left + 127) / TILE_SIZE);
		int lastRow = Math.min(rows - 1, (top + 159) / TILE_SIZE);
		for (int row = firstRow; row <= lastRow; row++) {
			for (int column = firstColumn; column <= lastColumn; column++) {
				if (tiles != null)
					g.drawRegion(tiles, layers[0][row * columns + column]
							* TILE_SIZE, 0, TILE_SIZE, TILE_SIZE, 0, column
							* TILE_SIZE - left, row * TILE_SIZE - top,
							Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int row = firstRow; row <= lastRow; row++) {
			for (int column = firstColumn; column <= lastColumn; column++) {
				byte value = layers[1][row * columns + column];
				if (value > -2 || value < -32)
					continue;
				int bucket = -value - 2;
				for (int i = 0; i < cellCounts[bucket]; i++) {
					short id = cellActors[bucket * 5 + i];
					Actor actor = id < 30 ? GameCanvas.sceneRoles[GameCanvas.visibleIds[id]]
							: (Actor) GameCanvas.heroes[id - 30];
					if (actor != null)
						actor.draw(g, left, top);
				}
			}
		}
	}
}
