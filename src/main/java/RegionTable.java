/**
 * Seven rows of six ints each; the last row starts with -100 and is otherwise all zeros.
 */
abstract interface RegionTable
{
  public static final int[][] REGIONS = {
    { 15, 232, -25, -30, 70, 60 }, 
    { 157, 129, -55, -35, 108, 70 }, 
    { 48, 129, -55, -35, 108, 70 }, 
    { 280, 232, -50, -50, 100, 90 }, 
    { 270, 129, -55, -35, 100, 70 }, 
    { 165, 47, -47, -55, 124, 96 }, 
    { -100, 0, 0, 0, 0, 0 } };
}
