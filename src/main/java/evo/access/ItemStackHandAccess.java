/*
 * Per-stack hand rendering values: a transform set as boolean or int, a swing speed and a
 * render-as-block flag, all read back as ints.
 */
package evo.access;

public interface ItemStackHandAccess {
    void evo$setTransform(boolean transform);

    void evo$setTransform(int transform);

    int evo$getTransform();

    void evo$setSwingSpeed(int speed);

    int evo$getSwingSpeed();

    void evo$setRenderAsBlock(boolean renderAsBlock);

    int evo$getRenderAsBlock();
}
