/**
 * Holds two indices and an owning Navigator; resolve fetches the owner's node at secondaryIndex.
 */
final class PendingRef
{
  int primaryIndex = -1;
  int secondaryIndex = -1;
  Navigator owner;
  
  final Route resolve()
  {
    return owner.getNode(secondaryIndex);
  }
}
