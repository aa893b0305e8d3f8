package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.EvolutionClient;
import evo.render.Render3D;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeResolver;
import evo.systems.cosmetic.render.CosmeticRenderLayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Registrations the client start makes with the host's events. */
class JoinsTest {
    @BeforeAll
    static void start() {
        if (Evolution.getInstance().getModuleManager() == null) new EvolutionClient().onInitializeClient();
    }

    @Test
    void playerRenderersGetTheCosmeticLayer() {
        List<RenderLayer<?, ?>> layers = new ArrayList<>();
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker()
                .registerRenderLayers(new AvatarRenderer<AbstractClientPlayer>(), layers::add);
        assertEquals(1, layers.size());
        assertInstanceOf(CosmeticRenderLayer.class, layers.get(0));
    }

    @Test
    void committingAThemeResolvesItsGeometryForTheRenderers() {
        var themes = Evolution.getInstance().getThemeManager();
        themes.commitTheme(Theme.OBSIDIAN);
        try {
            assertEquals(Theme.OBSIDIAN.getGeometry().dividerAlpha(), ThemeResolver.current().dividerAlpha());
        } finally {
            themes.commitTheme(Theme.DARK);
        }
    }

    @Test
    void theEndOfTheLevelPassKeepsItsMatricesForProjection() {
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.projectionMatrix.perspective(1.2f, 1.5f, 0.05f, 512f);
        state.cameraRenderState.viewRotationMatrix.rotationY(0.7f);
        LevelRenderEvents.END_MAIN.invoker().endMain(new LevelRenderContext() {
            @Override
            public PoseStack poseStack() {
                return new PoseStack();
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return null;
            }

            @Override
            public LevelRenderState levelState() {
                return state;
            }
        });
        assertEquals(new Matrix4f(state.cameraRenderState.projectionMatrix), Render3D.getLastProjMat());
        assertEquals(new Matrix4f(state.cameraRenderState.viewRotationMatrix), Render3D.getLastWorldSpaceMatrix());
    }
}
