/**
 * A weighted binary tree node: either a named leaf, or an inner node joining a left and a right
 * child.
 */
final class TreeNode {
   public short weight;
   public String name;
   public TreeNode left;
   public TreeNode right;

   public TreeNode(String name, short weight) {
      this.name = name;
      this.weight = weight;
   }

   public TreeNode(TreeNode left, TreeNode right, short weight) {
      this.left = left;
      this.right = right;
      this.weight = weight;
   }
}
