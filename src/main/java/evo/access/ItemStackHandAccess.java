/*
 * Per-stack hand rendering values: a transform set as boolean or int, a swing speed and a
 * render-as-block flag, all read back as ints.
 */
package evo.access;

public interface ItemStackHandAccess {
    void hMI5_0$setTransform(boolean transform);

    void hMI5_0$setTransform(int transform);

    int hMI5_0$getTransform();

    void hMI5_0$setSwingSpeed(int speed);

    int hMI5_0$getSwingSpeed();

    void hMI5_0$setRenderAsBlock(boolean transform);

    int hMI5_0$getRenderAsBlock();
}
