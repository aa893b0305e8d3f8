/*
 * Declares a name getter and setter for objects with an editable name.
 */
package evo.systems.base.modules.impl.crosshair;

/** Something that carries an editable name. */
public interface Named {

    String name = "";

    String getName();

    void setName(String name);

}
