/*
 * Getter and setter that attach a ModelTree to the implementing object.
 */
package evo.access;

import evo.render.chams.ModelTree;

public interface ModelTreeAccess {

    ModelTree evo$getModelTree();

    void evo$setModelTree(ModelTree tree);
}
