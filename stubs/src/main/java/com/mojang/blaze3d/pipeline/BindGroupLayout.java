// Stand-in for the host's com.mojang.blaze3d.pipeline.BindGroupLayout: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The named uniform blocks and samplers one bind group of a pipeline holds. */
public class BindGroupLayout {
    private final Map<String, UniformType> uniforms;
    private final List<String> samplers;

    private BindGroupLayout(Map<String, UniformType> uniforms, List<String> samplers) {
        this.uniforms = uniforms;
        this.samplers = samplers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, UniformType> uniforms() {
        return uniforms;
    }

    public List<String> samplers() {
        return samplers;
    }

    public static final class Builder {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(Map.copyOf(uniforms), List.copyOf(samplers));
        }
    }
}
