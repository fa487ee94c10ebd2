package org.co8.tools.worldmap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for parsing the existing paths in a worldmap_ui_paths.bin file and compiling 
 * them into the format required for new paths in the worldmap_ui_paths.bin file.
 * 
 */
public class MapPaths {

	private final byte N = 5;
	private final byte S = 6;
	private final byte W = 7;
	private final byte E = 8;
	private final byte NW = 9;
	private final byte NE = 10;
	private final byte SW = 11;
	private final byte SE = 12;
	private final byte STAY = 13;
	private final byte SPACER = -3;
	
	private List<List<Coord>> paths; 

	MapPaths() {
		paths = new ArrayList<List<Coord>>();
	}
	
	public int getNumPaths() {
		return paths.size();
	}
	
	public List<Coord> getPath(int pathNo) {
		if (pathNo < 0 || pathNo >= paths.size())
			return null;
		return paths.get(pathNo);
	}

	public void addToPath(int pathNo, Coord c) {
		if (pathNo < 0 || pathNo >= paths.size())
			return;
		List<Coord> path = paths.get(pathNo);
		path.add(c);
	}

	public int addNewPath() {
		paths.add(new ArrayList<Coord>());
		return paths.size() - 1;
	}

	public void updatePath(int pathNo, List<Coord> pathCoords) {
		List<Coord> path = paths.get(pathNo);
		path.clear();
		
		Coord prev = pathCoords.get(0);
		path.add(prev);
		
		for (int i=1; i<pathCoords.size(); i++) {
			Coord next = pathCoords.get(i);
			lineBresenham(path, prev.getX(), prev.getY(), next.getX(), next.getY());
			prev = next;
		}
	}
	
	private void lineBresenham(List<Coord> path, int x0, int y0, int x1, int y1) {

	    int dx, dy, fraction;
	    int stepx, stepy;

	    dy = y1 - y0;
	    dx = x1 - x0;
	    if (dy < 0) { dy = -dy;  stepy = -1; } else { stepy = 1; }
	    if (dx < 0) { dx = -dx;  stepx = -1; } else { stepx = 1; }
	    dy <<= 1;  
	    dx <<= 1;  

	    if (dx > dy) {
			fraction = dy - (dx >> 1);	// same as 2*dy - dx
		    while (x0 != x1) {
				if (fraction >= 0) {
				    y0 += stepy;
				    fraction -= dx;         
				}
				x0 += stepx;
				fraction += dy;         
				path.add(new Coord(x0, y0));
	    	}
	    }
	    else {
			fraction = dx - (dy >> 1);
		    while (y0 != y1) {
				if (fraction >= 0) {
				    x0 += stepx;
				    fraction -= dy;
				}
				y0 += stepy;
				fraction += dx;
				path.add(new Coord(x0, y0));
	    	}
        }
    }
	
	public boolean saveToWMPBinFile(String filename) {
		try {
			// allocate a 64K buffer
			ByteBuffer wmpBuff = ByteBuffer.allocate(64 * 1024);
			wmpBuff.order(ByteOrder.LITTLE_ENDIAN);
			
			// first write the number of paths
			wmpBuff.putInt(paths.size());
			
			// now write each path
			for (List<Coord> path : paths) {
				// each path consists of start coords (x,y), destination coords (x,y), number
				// of steps, and move operations to attain each step along the way
				Coord start = path.get(0);
				Coord end = path.get(path.size() - 1);
				
				// first write the path start/end coords and number of steps
				wmpBuff.putInt(start.getX());
				wmpBuff.putInt(start.getY());
				wmpBuff.putInt(end.getX());
				wmpBuff.putInt(end.getY());
				int numSteps = (path.size() > 1 ? path.size() - 2 : 0);
				wmpBuff.putInt(numSteps);

				// now write the step directives to get to each intermediate step coordinate
				Coord prev = start;
				byte move = STAY;
				for (int i=0; i<numSteps; i++) {
					Coord current = path.get(i + 1);
					int diff = current.getX() - prev.getX() + (current.getY() - prev.getY()) * 4;

					// unknown differences repeat the previous move
					switch (diff) {
						case -5: move = NW; break;
						case -4: move = N; break;
						case -3: move = NE; break;
						case -1: move = W; break;
						case  0: move = STAY; break;
						case  1: move = E; break;
						case  3: move = SW; break;
						case  4: move = S; break;
						case  5: move = SE; break;
						default: break;
					}
					
					wmpBuff.put(move);
					prev = current;
				}

				// int align path
				while (wmpBuff.position() % 4 != 0)
					wmpBuff.put(SPACER);
			}

			// write the buffer to the file
			FileChannel wmpChann = new FileOutputStream(filename).getChannel();
			wmpBuff.flip();
			wmpChann.write(wmpBuff);
			wmpChann.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void parseWMPBinFile(String filename) {
		try {
			FileChannel wmpChann = new FileInputStream(filename).getChannel();
			ByteBuffer wmpBuff = ByteBuffer.allocate((int) wmpChann.size());
			wmpChann.read(wmpBuff);
			wmpChann.close();
			wmpBuff.flip();
			wmpBuff.order(ByteOrder.LITTLE_ENDIAN);
			
			// skip the number of paths
			wmpBuff.getInt();

			while (wmpBuff.hasRemaining()) {
				// each path consists of start coords (x,y), end coords (x,y), number of steps
				// and move operations to attain each step along the way
				int startX = wmpBuff.getInt();
				int startY = wmpBuff.getInt();
				int endX = wmpBuff.getInt();
				int endY = wmpBuff.getInt();
				int numSteps = wmpBuff.getInt();
				byte[] steps = new byte[numSteps];
				wmpBuff.get(steps);
				
				// now create new step coordinates
				List<Coord> path = new ArrayList<Coord>(numSteps+2);
				path.add(new Coord(startX, startY));
				
				int x = startX, y = startY;
				for (int i=0; i<steps.length; i++) {
					switch (steps[i]) {
						case S:  path.add(new Coord(x, ++y)); break;
						case N:  path.add(new Coord(x, --y)); break;
						case E:  path.add(new Coord(++x, y)); break;
						case W:  path.add(new Coord(--x, y)); break;
						case SE: path.add(new Coord(++x, ++y)); break;
						case SW: path.add(new Coord(--x, ++y)); break;
						case NE: path.add(new Coord(++x, --y)); break;
						case NW: path.add(new Coord(--x, --y)); break;
						case STAY: path.add(new Coord(x, y)); break;
						default: System.out.println("Invalid move op found: " + steps[i]);
					}
				}
				path.add(new Coord(endX, endY));
				
				paths.add(path);

				// un-align to the next path by skipping SPACER bytes
				while (wmpBuff.hasRemaining() && wmpBuff.get(wmpBuff.position()) == SPACER && 
						wmpBuff.position() % 4 != 0)
					wmpBuff.position(wmpBuff.position() + 1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public class Coord {
    	protected int x;
    	protected int y;
    	
    	Coord(int x, int y) { this.x = x; this.y = y; }
    	
    	public int getX() { return x; }
    	public int getY() { return y; }
    	
        @Override
		public boolean equals(Object obj) {
        	if (obj instanceof Coord) {
        		Coord c = (Coord) obj;
        		if (x == c.x && y == c.y)
        			return true;
        		return false;
        	}
        	return false;
        }

        @Override
        public String toString() {
        	return "<" + x + "," + y + ">"; 
        }
    }
}
