// Stand-in for Mojang's PoseStack: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import com.mojang.math.Axis;
import java.util.List;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** A stack of transforms; the top entry is what drawing code reads. */
public class PoseStack {
    private final List<Pose> poses = new ArrayList<>();

    public PoseStack() {
        this.poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = this.last();
        this.poses.add(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        // Popping with only the base entry left throws IllegalStateException in this stub, where
        // Minecraft's PoseStack throws NoSuchElementException.
        if (this.poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        this.poses.remove(this.poses.size() - 1);
    }

    public Pose last() {
        return this.poses.get(this.poses.size() - 1);
    }

    public boolean isEmpty() {
        return this.poses.size() == 1;
    }

    public void setIdentity() {
        this.last().pose.identity();
        this.last().normal.identity();
    }

    public void translate(double x, double y, double z) {
        this.translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        this.last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose top = this.last();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) top.normal.scale(-1.0F);
            return;
        }
        top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void rotate(Quaternionf rotation) {
        this.last().pose.rotate(rotation);
        this.last().normal.rotate(rotation);
    }

    public void rotate(Axis axis, float radians) {
        this.rotate(axis.rotation(radians));
    }

    public void rotateDegrees(Axis axis, float degrees) {
        this.rotate(axis.rotationDegrees(degrees));
    }

    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        this.last().pose.rotateAround(rotation, x, y, z);
        this.last().normal.rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        this.last().pose.mul(matrix);
        this.last().normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    /** One entry: the position matrix and the normal matrix. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(this.pose), new Matrix3f(this.normal));
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }

        public Vector3f transformNormal(Vector3fc normal, Vector3f dest) {
            return this.transformNormal(normal.x(), normal.y(), normal.z(), dest);
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f dest) {
            return this.normal.transform(x, y, z, dest).normalize();
        }
    }
}
