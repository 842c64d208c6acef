// Helpers for 16.16 fixed-point arithmetic, vectors, matrices and boxes.
public final class FixedMath {
   /**
    * Shared instances: writing into one changes it for every user, which is why intersectRayBox
    * copies from them instead of handing them out.
    */
   public static final Vec3 ZERO = new Vec3();
   public static final Vec3 UNIT_X = new Vec3(1 << 16, 0, 0);
   public static final Vec3 NEG_UNIT_X = new Vec3(-1 << 16, 0, 0);
   public static final Vec3 UNIT_Y = new Vec3(0, 1 << 16, 0);
   public static final Vec3 NEG_UNIT_Y = new Vec3(0, -1 << 16, 0);
   public static final Vec3 UNIT_Z = new Vec3(0, 0, 1 << 16);
   public static final Vec3 NEG_UNIT_Z = new Vec3(0, 0, -1 << 16);
   public static final Matrix3 IDENTITY = new Matrix3();

   /**
    * Example: 1234 gives 1234*65 + 123*5 + 12*3 + 1*6 = 80867; each division truncates toward
    * zero.
    */
   public static int decimalWeight(int value) {
      return value / 1 * 65 + value / 10 * 5 + value / 100 * 3 + value / 1000 * 6;
   }

   /**
    * The arithmetic shift floors, so -1.5 (-98304) gives -2.
    */
   public static int integerPart(int value) {
      return value >> 16;
   }

   public static int fromInt(int value) {
      return value << 16;
   }

   /**
    * The cast truncates toward zero; 1.5f gives 98304.
    */
   public static int fromFloat(float value) {
      return (int)(value * 65536.0F);
   }

   /**
    * The 64-bit product keeps full precision, but the result wraps once it leaves int range, e.g.
    * 200.0 * 200.0.
    */
   public static int multiply(int a, int b) {
      long product = (long)a * (long)b;
      return (int)(product >> 16);
   }

   /**
    * Example: 3.0 / 2.0 is (196608 << 32) / 131072 >> 16 = 98304 (1.5); a zero b throws
    * ArithmeticException.
    */
   public static int divide(int a, int b) {
      long shifted = (long)a << 32;
      return (int)(shifted / (long)b >> 16);
   }

   /**
    * Integer.MIN_VALUE stays negative, because its negation overflows back to itself.
    */
   public static int abs(int value) {
      if(value < 0) {
         value = -value;
      }

      return value;
   }

   // Newton iteration, eight steps.
   public static int sqrt(int value) {
      // Starts at (value + 1.0) / 2, and each pass sets the estimate to the mean of estimate and
      // value / estimate. Example: 4.0 goes 2.5, about 2.05, then toward 2.0. A zero input halves
      // the estimate each pass, so 32768 ends at 128.
      int estimate = value + 65536 >> 1;
      int iterations = 9;

      int sum;
      do {
         --iterations;
         long shifted = (long)value << 32;
         sum = (int)(shifted / (long)estimate >> 16);
         sum += estimate;
         estimate = sum >> 1;
      } while(iterations != 1);

      return estimate;
   }

   /**
    * 205887 is pi and 11796480 is 180 in 16.16, so this computes degrees * pi / 180; 90.0 gives
    * 102943 (pi/2).
    */
   public static int toRadians(int degrees) {
      return (int)(((long)((int)(205887L * (long)degrees >> 16)) << 32) / 11796480L >> 16);
   }

   /**
    * The inverse mapping: radians * 180 / pi.
    */
   public static int toDegrees(int radians) {
      return (int)(((long)((int)(11796480L * (long)radians >> 16)) << 32) / 205887L >> 16);
   }

   // Angle in fixed-point radians; folded into the first quadrant, then a polynomial approximation.
   public static int sin(int value) {
      // 102943, 205887, 308830 and 411774 are pi/2, pi, 3pi/2 and 2pi. Each band above pi/2 is
      // mirrored or shifted into [0, pi/2] using sin(pi - x) = sin x, sin(x + pi) = -sin x and
      // sin(2pi - x) = -sin x. Negative angles skip the folding.
      int sign = 1;

      if(value > 102943 && value <= 205887) {
         value = 205887 - value;
      } else if(value > 205887 && value <= 308830) {
         value -= 205887;
         sign = -1;
      } else if(value > 308830) {
         value = 411774 - value;
         sign = -1;
      }

      // Evaluates x * (1 + x^2 * (a x^2 - b)) in Horner form with 16.16 coefficients.
      int squared = multiply(value, value);
      int accumulator = 0;
      int term = multiply(498, squared);
      term -= 10882;
      term = multiply(term, squared);
      term += 65536;
      term = multiply(term, value);
      return sign * term;
   }

   public static int cos(int angle) {
      // Same bands as sin, using cos(pi - x) = -cos x, cos x = -cos(x - pi) and cos(2pi - x) = cos
      // x.
      int sign = 1;
      if(angle > 102943 && angle <= 205887) {
         angle = 205887 - angle;
         sign = -1;
      } else if(angle > 102943 && angle <= 308830) {
         angle -= 205887;
         sign = -1;
      } else if(angle > 308830) {
         angle = 411774 - angle;
      }

      // Even polynomial in Horner form; angle is reused as the running term.
      int squared = multiply(angle, angle);
      int accumulator = 0;
      angle = multiply(2328, squared);
      angle -= 32551;
      angle = multiply(angle, squared);
      angle += 65536;
      return angle * sign;
   }

   /**
    * No range folding is done; the odd polynomial is applied directly to the given angle.
    */
   public static int tan(int angle) {
      int squared = multiply(angle, angle);
      int accumulator = 0;
      int term = multiply(13323, squared);
      term += 20810;
      term = multiply(term, squared);
      term += 65536;
      term = multiply(term, angle);
      return term;
   }

   /**
    * Odd polynomial of degree 9 in Horner form, also applied without range reduction.
    */
   public static int atan(int value) {
      int squared = multiply(value, value);
      int accumulator = 0;
      int term = multiply(1365, squared);
      term -= 5579;
      term = multiply(term, squared);
      term += 11805;
      term = multiply(term, squared);
      term -= 21646;
      term = multiply(term, squared);
      term += 65527;
      term = multiply(term, value);
      return term;
   }

   public static void negate(Vec3 vec) {
      vec.x = -vec.x;
      vec.y = -vec.y;
      vec.z = -vec.z;
   }

   /**
    * out may be a or b, since each component reads only its own inputs.
    */
   public static void add(Vec3 out, Vec3 a, Vec3 b) {
      out.x = a.x + b.x;
      out.y = a.y + b.y;
      out.z = a.z + b.z;
   }

   public static void accumulate(Vec3 out, Vec3 in) {
      out.x += in.x;
      out.y += in.y;
      out.z += in.z;
   }

   public static void subtract(Vec3 out, Vec3 a, Vec3 b) {
      out.x = a.x - b.x;
      out.y = a.y - b.y;
      out.z = a.z - b.z;
   }

   public static void subtractFrom(Vec3 out, Vec3 in) {
      out.x -= in.x;
      out.y -= in.y;
      out.z -= in.z;
   }

   /**
    * Multiplies each component by a 16.16 scalar; 32768 halves the vector.
    */
   public static void scale(Vec3 out, Vec3 in, int scalar) {
      out.x = (int)((long)in.x * (long)scalar >> 16);
      out.y = (int)((long)in.y * (long)scalar >> 16);
      out.z = (int)((long)in.z * (long)scalar >> 16);
   }

   public static void scaleBy(Vec3 vec, int scalar) {
      vec.x = (int)((long)vec.x * (long)scalar >> 16);
      vec.y = (int)((long)vec.y * (long)scalar >> 16);
      vec.z = (int)((long)vec.z * (long)scalar >> 16);
   }

   /**
    * 1L << 32 + 16 is 1L << 48 by precedence, so inv is the 16.16 reciprocal. Divisor 2.0 (131072)
    * gives 2^48 / 2^17 >> 16 = 32768 (0.5). One division then serves all three components; a zero
    * divisor throws ArithmeticException.
    */
   public static void divideVec(Vec3 out, Vec3 in, int divisor) {
      int inv = (int)((1L << 32 + 16) / (long)divisor >> 16);
      out.x = (int)((long)in.x * (long)inv >> 16);
      out.y = (int)((long)in.y * (long)inv >> 16);
      out.z = (int)((long)in.z * (long)inv >> 16);
   }

   public static void divideVecBy(Vec3 out, int divisor) {
      int inv = (int)((1L << 32 + 16) / (long)divisor >> 16);
      out.x = (int)((long)out.x * (long)inv >> 16);
      out.y = (int)((long)out.y * (long)inv >> 16);
      out.z = (int)((long)out.z * (long)inv >> 16);
   }

   /**
    * Each product is truncated to 16.16 before summing, so the result can differ in the low bits
    * from the exact dot product.
    */
   public static int dot(Vec3 a, Vec3 b) {
      int dotA = (int)((long)a.x * (long)b.x >> 16);
      int dotB = (int)((long)a.y * (long)b.y >> 16);
      int dotC = (int)((long)a.z * (long)b.z >> 16);
      return dotA + dotB + dotC;
   }

   /**
    * Results go through temporaries because a is both input and output.
    */
   public static void cross(Vec3 a, Vec3 b) {
      int cx = (int)((long)a.y * (long)b.z >> 16) - (int)((long)a.z * (long)b.y >> 16);
      int cy = (int)((long)a.z * (long)b.x >> 16) - (int)((long)a.x * (long)b.z >> 16);
      int cz = (int)((long)a.x * (long)b.y >> 16) - (int)((long)a.y * (long)b.x >> 16);
      a.x = cx;
      a.y = cy;
      a.z = cz;
   }

   /**
    * out must not be a or b: out.x is stored before a.x and b.x are read again for out.y.
    */
   public static void crossOf(Vec3 out, Vec3 a, Vec3 b) {
      out.x = (int)((long)a.y * (long)b.z >> 16) - (int)((long)a.z * (long)b.y >> 16);
      out.y = (int)((long)a.z * (long)b.x >> 16) - (int)((long)a.x * (long)b.z >> 16);
      out.z = (int)((long)a.x * (long)b.y >> 16) - (int)((long)a.y * (long)b.x >> 16);
   }

   /**
    * Each squared term fits an int only while its component is under about 181.0 in magnitude, and
    * the sum of three such terms can still wrap.
    */
   public static int lengthSquared(Vec3 v) {
      int lenA = (int)((long)v.x * (long)v.x >> 16);
      int lenB = (int)((long)v.y * (long)v.y >> 16);
      int lenC = (int)((long)v.z * (long)v.z >> 16);
      return lenA + lenB + lenC;
   }

   public static int length(Vec3 v) {
      int dA = (int)((long)v.x * (long)v.x >> 16);
      int dB = (int)((long)v.y * (long)v.y >> 16);
      int dC = (int)((long)v.z * (long)v.z >> 16);
      int len = dA + dB + dC;
      return sqrt(len);
   }

   public static int distanceSquared(Vec3 a, Vec3 b) {
      int dx = a.x - b.x;
      int dy = a.y - b.y;
      int dz = a.z - b.z;
      int dxSq = (int)((long)dx * (long)dx >> 16);
      int dySq = (int)((long)dy * (long)dy >> 16);
      int dzSq = (int)((long)dz * (long)dz >> 16);
      return dxSq + dySq + dzSq;
   }

   /**
    * Same sum as distanceSquared, passed through the eight-pass sqrt.
    */
   public static int distance(Vec3 a, Vec3 b) {
      int dx = a.x - b.x;
      int dy = a.y - b.y;
      int dz = a.z - b.z;
      int dxSq = (int)((long)dx * (long)dx >> 16);
      int dySq = (int)((long)dy * (long)dy >> 16);
      int dzSq = (int)((long)dz * (long)dz >> 16);
      return sqrt(dxSq + dySq + dzSq);
   }

   /**
    * A zero vector stays zero: its length comes out as 128, not 0, so the reciprocal division does
    * not throw.
    */
   public static void normalize(Vec3 vec) {
      long scale = 1L << 32 + 16;
      int len = length(vec);
      // inv is the 16.16 reciprocal of len, as in divideVec; a length of 2.0 gives 32768 and
      // halves each component.
      int inv = (int)(scale / (long)len >> 16);
      vec.x = (int)((long)vec.x * (long)inv >> 16);
      vec.y = (int)((long)vec.y * (long)inv >> 16);
      vec.z = (int)((long)vec.z * (long)inv >> 16);
   }

   // Writes the normalized input to out if its length exceeds maxLen.
   public static boolean normalizeIfLonger(Vec3 out, Vec3 in, int maxLen) {
      // A length equal to maxLen leaves out untouched and returns false.
      int limit = maxLen;
      int currentLength = length(in);
      if(currentLength > limit) {
         long scale = 1L << 32 + 16;
         int inv = (int)(scale / (long)currentLength >> 16);
         // out may be the same object as in, since each component reads only its own input.
         out.x = (int)((long)in.x * (long)inv >> 16);
         out.y = (int)((long)in.y * (long)inv >> 16);
         out.z = (int)((long)in.z * (long)inv >> 16);
         return true;
      } else {
         return false;
      }
   }

   public static boolean normalizeIfLongerInPlace(Vec3 vec, int maxLen) {
      // Same threshold rule as normalizeIfLonger, but the vector is changed in place.
      int currentLength = length(vec);
      if(currentLength > maxLen) {
         long scale = 1L << 32 + 16;
         int inv = (int)(scale / (long)currentLength >> 16);
         vec.x = (int)((long)vec.x * (long)inv >> 16);
         vec.y = (int)((long)vec.y * (long)inv >> 16);
         vec.z = (int)((long)vec.z * (long)inv >> 16);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Strict on all three axes, so containsPoint treats a point lying on a face as outside.
    */
   private static boolean allGreater(Vec3 a, Vec3 b) {
      return a.x > b.x && a.y > b.y && a.z > b.z;
   }

   private static boolean allLess(Vec3 a, Vec3 b) {
      return a.x < b.x && a.y < b.y && a.z < b.z;
   }

   public static void transform(Vec3 vec, Matrix3 matrix) {
      int tx = (int)((long)matrix.values[0] * (long)vec.x >> 16) + (int)((long)matrix.values[3] * (long)vec.y >> 16) + (int)((long)matrix.values[6] * (long)vec.z >> 16);
      int ty = (int)((long)matrix.values[1] * (long)vec.x >> 16) + (int)((long)matrix.values[4] * (long)vec.y >> 16) + (int)((long)matrix.values[7] * (long)vec.z >> 16);
      int tz = (int)((long)matrix.values[2] * (long)vec.x >> 16) + (int)((long)matrix.values[5] * (long)vec.y >> 16) + (int)((long)matrix.values[8] * (long)vec.z >> 16);
      vec.x = tx;
      vec.y = ty;
      vec.z = tz;
   }

   public static void setRows(Matrix3 out, Vec3 a, Vec3 b, Vec3 c) {
      out.values[0] = a.x;
      out.values[3] = a.y;
      out.values[6] = a.z;
      out.values[1] = b.x;
      out.values[4] = b.y;
      out.values[7] = b.z;
      out.values[2] = c.x;
      out.values[5] = c.y;
      out.values[8] = c.z;
   }

   public static void rotationX(Matrix3 out, int angle) {
      int cosValue = cos(angle);
      int sinValue = sin(angle);
      out.set(1 << 16, 0, 0, 0, cosValue, -sinValue, 0, sinValue, cosValue);
   }

   public static void rotationY(Matrix3 out, int angle) {
      int cosValue = cos(angle);
      int sinValue = sin(angle);
      out.set(cosValue, 0, sinValue, 0, 1 << 16, 0, -sinValue, 0, cosValue);
   }

   public static void rotationZ(Matrix3 out, int angle) {
      int cosValue = cos(angle);
      int sinValue = sin(angle);
      out.set(cosValue, -sinValue, 0, sinValue, cosValue, 0, 0, 0, 1 << 16);
   }

   /**
    * out may be in, since each field is read before it is written.
    */
   public static void moveBox(Bounds out, Bounds in, Vec3 offset) {
      out.min.x = in.min.x + offset.x;
      out.min.y = in.min.y + offset.y;
      out.min.z = in.min.z + offset.z;
      out.max.x = in.max.x + offset.x;
      out.max.y = in.max.y + offset.y;
      out.max.z = in.max.z + offset.z;
   }

   public static void shiftBox(Bounds box, Vec3 offset) {
      box.min.x += offset.x;
      box.min.y += offset.y;
      box.min.z += offset.z;
      box.max.x += offset.x;
      box.max.y += offset.y;
      box.max.z += offset.z;
   }

   public static boolean containsPoint(Vec3 pt, Bounds box) {
      return allGreater(pt, box.min) && allLess(pt, box.max);
   }

   /**
    * Inclusive comparisons: boxes that only touch at a face, edge or corner still count as
    * overlapping.
    */
   public static boolean boxesOverlap(Bounds a, Bounds b) {
      return a.min.x <= b.max.x && a.min.y <= b.max.y && a.min.z <= b.max.z && b.min.x <= a.max.x && b.min.y <= a.max.y && b.min.z <= a.max.z;
   }

   // Returns the hit parameter in [0, 1] (16.16) along the ray, or -65536 when there is no hit
   // or the ray starts inside the box.
   public static int intersectRayBox(BoundsBox ray, Bounds box, Vec3 point, Vec3 normal) {
      // ray.min is the start point and ray.size the whole segment, so a parameter of 65536 lands
      // at ray.min + ray.size.
      boolean inside = true;
      int tMinX = 0;
      int tMinY = 0;
      int tMinZ = 0;
      int x = 0;
      int y = 0;
      int z = 0;
      Vec3 faceNormalX = NEG_UNIT_X;
      Vec3 faceNormalY = NEG_UNIT_Y;
      Vec3 faceNormalZ = NEG_UNIT_Z;
      int hitFace = 0;
      int sideX;
      // Per axis, a start before the box picks the min plane with a negative normal. A start past
      // it picks the max plane with a positive normal. A start within the slab (side 2) gives no
      // candidate plane.
      if(ray.min.x < box.min.x) {
         sideX = 0;
         x = box.min.x;
         inside = false;
      } else if(ray.min.x > box.max.x) {
         sideX = 1;
         x = box.max.x;
         faceNormalX = UNIT_X;
         inside = false;
      } else {
         sideX = 2;
      }

      int sideY;
      if(ray.min.y < box.min.y) {
         sideY = 0;
         y = box.min.y;
         inside = false;
      } else if(ray.min.y > box.max.y) {
         sideY = 1;
         y = box.max.y;
         faceNormalY = UNIT_Y;
         inside = false;
      } else {
         sideY = 2;
      }

      int sideZ;
      if(ray.min.z < box.min.z) {
         sideZ = 0;
         z = box.min.z;
         inside = false;
      } else if(ray.min.z > box.max.z) {
         sideZ = 1;
         z = box.max.z;
         faceNormalZ = UNIT_Z;
         inside = false;
      } else {
         sideZ = 2;
      }

      // The start lies within all three slabs, faces included, so neither point nor normal is
      // written.
      if(inside) {
         return -65536;
      } else {
         // The parameter to the plane is (plane - start) * 65536 / size. Example: start x 0, size
         // x 4.0 and box min x 1.0 give 16384 (0.25). Axes with no candidate or zero size get
         // -65536, so they cannot win the maximum.
         int tx = sideX != 2 && ray.size.x != 0?(int)(((long)(x - ray.min.x) << 32) / ray.size.x >> 16):-65536;
         int ty = sideY != 2 && ray.size.y != 0?(int)(((long)(y - ray.min.y) << 32) / ray.size.y >> 16):-65536;
         int tz = sideZ != 2 && ray.size.z != 0?(int)(((long)(z - ray.min.z) << 32) / ray.size.z >> 16):-65536;
         int maxAxis;
         int maxT;
         Vec3 target;
         Vec3 maxNormal;
         // The largest candidate is the last facing plane the segment reaches, which makes it the
         // entry face; ties go to y, then z.
         if(tx > ty && tx > tz) {
            maxAxis = 0;
            maxT = tx;
            target = normal;
            maxNormal = faceNormalX;
         } else if(ty > tz) {
            maxAxis = 1;
            maxT = ty;
            target = normal;
            maxNormal = faceNormalY;
         } else {
            maxAxis = 2;
            maxT = tz;
            target = normal;
            maxNormal = faceNormalZ;
         }

         // The normal is written here even when a later check rejects the hit and -65536 is
         // returned.
         target.copyFrom(maxNormal);
         // Only hits within the segment, from 0 to 1.0, count.
         if(maxT >= 0 && maxT <= 65536) {
            if(maxAxis != 0) {
               // The other axes are evaluated at maxT and must lie within the box, edges included;
               // the hit axis takes the plane value directly, so the point sits exactly on that
               // face.
               point.x = ray.min.x + (int)((long)maxT * (long)ray.size.x >> 16);
               if(point.x < box.min.x || point.x > box.max.x) {
                  return -65536;
               }
            } else {
               point.x = x;
            }

            if(maxAxis != 1) {
               point.y = ray.min.y + (int)((long)maxT * (long)ray.size.y >> 16);
               if(point.y < box.min.y || point.y > box.max.y) {
                  return -65536;
               }
            } else {
               point.y = y;
            }

            if(maxAxis != 2) {
               point.z = ray.min.z + (int)((long)maxT * (long)ray.size.z >> 16);
               if(point.z < box.min.z || point.z > box.max.z) {
                  return -65536;
               }
            } else {
               point.z = z;
            }

            return maxT;
         } else {
            return -65536;
         }
      }
   }

   static {
      new ColorState();
      new Bounds();
      int[] axisOrder = new int[]{1, 2, 0};
   }
}
