/*
 * Handle pairing a uniform name with a ShaderProgram, where each set overload forwards the value
 * to the program's setUniform with the same arity.
 */
package evo.render.shader;

public final class UniformRef {
    /**
     * Null only through the no-argument constructor; every setter checks it before using name.
     */
    private final ShaderProgram program;
    private final String name;

    // without a program every call is a no-op
    UniformRef() {
        this.program = null;
        this.name = "";
    }

    UniformRef(ShaderProgram program, String name) {
        this.program = program;
        this.name = name;
    }

    // set float
    public void set(float x) {
        if (program != null) {
            program.setUniform(name, x);
        }
    }

    // set vec2
    public void set(float x, float y) {
        if (program != null) {
            program.setUniform(name, x, y);
        }
    }

    // set vec3
    public void set(float x, float y, float z) {
        if (program != null) {
            program.setUniform(name, x, y, z);
        }
    }

    // set vec4
    public void set(float x, float y, float z, float w) {
        if (program != null) {
            program.setUniform(name, x, y, z, w);
        }
    }

    // set int
    public void set(int x) {
        if (program != null) {
            program.setUniform(name, x);
        }
    }
}
