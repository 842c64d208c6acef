// 3x3 matrix of 16.16 fixed-point values; element (row, col) is stored at row + col * 3.
public final class Matrix3 {
   public int[] values = new int[9];

   /**
    * Starts as the identity: slots 0, 4 and 8 hold the diagonal, with 65536 meaning 1.0.
    */
   public Matrix3() {
      this.values[0] = 65536;
      this.values[4] = 65536;
      this.values[8] = 65536;
   }

   /**
    * Copies all nine values into this matrix's own array.
    */
   public final void copyFrom(Matrix3 other) {
      System.arraycopy(other.values, 0, this.values, 0, 9);
   }

   /**
    * Arguments come row by row (m01 is row 0, column 1) and are stored column-major, so getAt(0,
    * 1) returns m01.
    */
   public final void set(int m00, int m01, int m02, int m10, int m11, int m12, int m20, int m21, int m22) {
      this.values[0] = m00;
      this.values[3] = m01;
      this.values[6] = m02;
      this.values[1] = m10;
      this.values[4] = m11;
      this.values[7] = m12;
      this.values[2] = m20;
      this.values[5] = m21;
      this.values[8] = m22;
   }

   public final int getAt(int row, int col) {
      return this.values[row + col * 3];
   }

   public final void setAt(int row, int col, int value) {
      this.values[row + col * 3] = value;
   }
}
