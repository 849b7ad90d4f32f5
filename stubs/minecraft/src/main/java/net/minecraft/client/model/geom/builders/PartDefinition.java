// Stand-in for Minecraft's PartDefinition: only what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

/** One unbaked part: its boxes, its pose and its named children. */
public class PartDefinition {
    private final List<Box> boxes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    /** One box: where its texture starts, its corner and size, and how far it grows. */
    public record Box(int texU, int texV, float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow, boolean mirror) {
    }

    PartDefinition(List<Box> boxes, PartPose pose) {
        this.boxes = boxes;
        this.pose = pose;
    }

    /**
     * Replacing a child here drops the old child's own children, whereas Minecraft's
     * PartDefinition copies them onto the new one.
     */
    public PartDefinition addOrReplaceChild(String name, List<Box> boxes, PartPose pose) {
        PartDefinition child = new PartDefinition(boxes, pose);
        this.children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        return this.children.get(name);
    }

    public ModelPart bake(int texWidth, int texHeight) {
        // Boxes here always bake all six faces; Minecraft's cube definitions can leave some out.
        List<ModelPart.Cube> cubes = this.boxes.stream()
                .map(b -> new ModelPart.Cube(b.texU(), b.texV(), b.x(), b.y(), b.z(), b.width(), b.height(), b.depth(),
                        b.grow().growX(), b.grow().growY(), b.grow().growZ(), b.mirror(), texWidth, texHeight,
                        EnumSet.allOf(Direction.class)))
                .toList();
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        this.children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        ModelPart part = new ModelPart(cubes, baked);
        part.setInitialPose(this.pose);
        part.loadPose(this.pose);
        return part;
    }
}
