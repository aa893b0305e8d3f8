// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls (see README).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Ray tests against entities. */
public class ProjectileUtil {
    /**
     * The nearest entity in the area, other than the shooter and passing the filter, whose box the
     * segment from..to crosses within the squared distance; null when none does.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, double maxDistanceSq) {
        EntityHitResult best = null;
        double bestDistance = maxDistanceSq;
        for (Entity entity : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = entity.getBoundingBox();
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isEmpty()) continue;
            double distance = from.distanceToSqr(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new EntityHitResult(entity, hit.get());
            }
        }
        return best;
    }
}
