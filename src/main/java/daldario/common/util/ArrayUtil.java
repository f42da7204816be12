package daldario.common.util;

/**
 * <p>Some utility methods that apply to array handling.</p>
 */
public class ArrayUtil {

    /**
     * This is a static helper class and is never instantiated.
     */
    private ArrayUtil() {}
    
    /**
     * <p>Returns a copy of <code>arr</code> without the element at <code>iIndex</code>.</p>
     * 
     * @param arr
     * @param iIndex
     * @return The new, shorter array.
     */
    public static String[] removeIndex(String[] arr, int iIndex) {
        if (arr == null) {
            throw new IllegalArgumentException("arr cannot be null");
        }
        
        int iLen = arr.length;
        // Valid indexes are 0..length-1, so an empty array always throws.
        if ((iIndex < 0) || (iIndex > iLen - 1)) {
            throw new IndexOutOfBoundsException("len=" + iLen + ", index=" + iIndex);
        }
        
        // The input is left unchanged, and the remaining elements keep their order in a new array
        // one shorter.
        String[] arrNew = new String[iLen - 1];
        int iPos = 0;
        for (int i = 0; i < iLen; i++) {
            if (i != iIndex) {
                arrNew[iPos] = arr[i];
                iPos++;
            }
        }
        
        return arrNew;
    }
    
    
    /**
     * <p>Appends <code>str</code> to <code>arr</code>.</p>
     * 
     * @param arr
     * @param str
     * @return The appended array.
     */
    public static String[] append(String[] arr, String str) {
        String[] arrNew;
        // Null or empty input yields a one-element array. str is stored even if null, and the
        // input array is never modified.
        if ((arr == null) || (arr.length == 0)) {
            arrNew = new String[] {str};
        } else {
            arrNew = new String[arr.length + 1];
            System.arraycopy(arr, 0, arrNew, 0, arr.length);
            arrNew[arrNew.length - 1] = str;
        }
        return arrNew;
    }
}
