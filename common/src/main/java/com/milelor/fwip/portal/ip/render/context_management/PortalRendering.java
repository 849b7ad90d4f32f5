package com.milelor.fwip.portal.ip.render.context_management;

import com.milelor.fwip.portal.ip.portal.Portal;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jspecify.annotations.Nullable;

/**
 * The stack of portals being drawn through, innermost last.
 *
 * <p>Plain: no portal renderer is rebuilt, so nothing pushes onto the stack and the main view is always the
 * one being drawn; the stack is the state the render hooks read.
 */
public final class PortalRendering {
    private static final Deque<Portal> STACK = new ArrayDeque<>();

    private PortalRendering() {
    }

    public static void pushPortalLayer(Portal portal) {
        STACK.addLast(portal);
    }

    public static void popPortalLayer() {
        STACK.pollLast();
    }

    /** Whether a portal's far side is being drawn. */
    public static boolean isRendering() {
        return !STACK.isEmpty();
    }

    /** The portal drawn through now, or null in the main view. */
    public static @Nullable Portal getRenderingPortal() {
        return STACK.peekLast();
    }

    /** How many portals deep the current view is (0 for the main view). */
    public static int getPortalLayer() {
        return STACK.size();
    }
}
