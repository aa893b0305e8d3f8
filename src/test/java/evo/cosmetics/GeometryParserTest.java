package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoCube;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Geometry JSON becomes a bone tree with pixel pivots, radian rotations and box-UV faces in blocks. */
class GeometryParserTest {

    @Test
    void parsesBonesCubesAndBoxUv() {
        GeoModel model = GeometryParser.parse("""
                {"minecraft:geometry":[{"description":{"texture_width":32,"texture_height":16},"bones":[
                  {"name":"arm","parent":"body","pivot":[2,4,0],"rotation":[90,0,0],
                   "cubes":[{"origin":[0,0,0],"size":[4,8,2],"uv":[0,0]}]},
                  {"name":"body","pivot":[0,0,0]},
                  {"name":"stray","parent":"missing"}]}]}""");

        assertEquals(List.of("body", "stray"), model.roots.stream().map(GeoBone::getName).toList());
        GeoBone arm = model.findPart("arm").orElseThrow();
        assertSame(model.roots.get(0), arm.parent);
        assertEquals(-2f, arm.getPivotX());
        assertEquals((float) -Math.PI / 2, arm.getRotX(), 1e-6f);

        GeoCube cube = arm.cubes.get(0);
        // North face: box UV rectangle (d, d)..(d + w, d + h) = (2, 2)..(6, 10), X negated, in blocks.
        assertEquals(2f / 32, cube.faces[0].corners[0].u);
        assertEquals(10f / 16, cube.faces[0].corners[2].v);
        assertEquals(-4f / 16, cube.faces[0].corners[0].position.x);
        assertEquals(8f / 16, cube.faces[0].corners[0].position.y);
    }

    @Test
    void rejectsInvalidUvRotationAndMissingGeometry() {
        assertNull(GeometryParser.parse("""
                {"minecraft:geometry":[{"bones":[{"name":"b","cubes":[{"size":[1,1,1],
                 "uv":{"north":{"uv":[0,0],"uv_size":[1,1],"uv_rotation":45}}}]}]}]}"""));
        assertNull(GeometryParser.parse("{\"minecraft:geometry\":[]}"));
        assertNull(GeometryParser.parse("not json"));
    }
}
