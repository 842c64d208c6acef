/**
 * Keeps child scene nodes in an array that grows one slot at a time and is packed at indices 0 to
 * childCount-1. addChild first takes the node out of any previous group, appends it, and then
 * calls setOwner with this group as parent. removeChild closes the gap and resets the node's
 * parent to null. detach empties the group before detaching itself.
 */
public class NodeGroup extends SceneNode
{
    public SceneNode[] children = new SceneNode[0];
    public int childCount;

    public NodeGroup(Scene owner)
    {
        super(owner);
        flags |= 1;
    }

    public void detach()
    {
        // Each child removes itself from this group when detached
        while (childCount > 0)
            children[0].detach();

        super.detach();
    }

    public void setOwner(SceneNode root, NodeGroup parent)
    {
        super.setOwner(root, parent);
        for (int i=0; i < childCount; i++)
            children[i].setOwner(root, parent);
    }

    public final void addChild(SceneNode node)
    {
        // Ensures a node belongs to one group at a time, even when it is re-added to the same
        // group.
        if (node.owner != null)
            node.owner.removeChild(node);
        
        // Grow the list
        if (children.length < childCount + 1)
        {
            // The array grows by exactly one slot: with 3 children, a fourth add allocates length
            // 4.
            SceneNode[] list = new SceneNode[childCount+1];
            System.arraycopy(children, 0, list, 0, children.length);
            children = list;
        }
        
        // Add the new pointer
        children[childCount] = node;
        childCount++;
        
        node.setOwner(node, this);
    }

    public final boolean removeChild(SceneNode node)
    {
        int i;

        // Remove it from the list
        for (i=0; i < childCount; i++)
        {
            if (children[i] == node)
                break;
        }
        if (i != childCount)
        {
            children[i] = null;
            // Shifts the tail left over the gap: with childCount 4 and i 1, elements 2 and 3 move
            // to 1 and 2.
            System.arraycopy(children, i+1, children, i, childCount - (i+1));
            childCount--;
            // Clears the old last slot so no stale reference stays past childCount.
            children[childCount] = null;
            
            node.setOwner(node, null);

            return true;
        }

        return false;
    }

    public final SceneNode getChild(int index)
    {
        return children[index];
    }
}
