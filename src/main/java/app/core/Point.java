/*
 * Holds a mutable pair of integer x and y coordinates.
 */
package app.core;

public class Point{
  int x;
  int y;
  
public Point(int x,int y)
{
this.x = x;
this.y = y;
  }
}
