/**
 * Interface holding one constant, a six-element int order table shared by every implementer.
 */
public interface ConstantTable {

    /**
     * 单步循环顺序.
     */
    public static final int[] stepOrder = {0, 1, 2, 3, 8, 4};
}
