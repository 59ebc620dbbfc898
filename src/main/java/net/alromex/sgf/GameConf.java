/*
 * Exposes board width, height, area size and a coordinate containment test.
 */
package net.alromex.sgf;

public interface GameConf
{
    int getBoardAreaSize();
    int getXSize();
    int getYSize();
    boolean inBoard(int x,int y);
}
