// Stand-in for Minecraft's ComponentSerialization: only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Components as data: a plain string is literal text; a map holds "text", "translate" (with "with" and
 * "fallback") or "keybind", the style ("color", "bold", "italic", "underlined", "strikethrough",
 * "obfuscated") and "extra" (the siblings).
 */
public final class ComponentSerialization {
    private ComponentSerialization() {
    }

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            Map<String, T> out = new LinkedHashMap<>();
            ComponentContents contents = input.getContents();
            if (contents instanceof PlainTextContents p) {
                if (input.getStyle().isEmpty() && input.getSiblings().isEmpty()) return DataResult.success(ops.createString(p.text()));
                out.put("text", ops.createString(p.text()));
            } else if (contents instanceof TranslatableContents t) {
                out.put("translate", ops.createString(t.getKey()));
                if (t.getFallback() != null) out.put("fallback", ops.createString(t.getFallback()));
                if (t.getArgs().length > 0) {
                    List<T> args = new ArrayList<>();
                    for (Object arg : t.getArgs()) {
                        if (arg instanceof Component c) {
                            DataResult<T> r = encodeStart(ops, c);
                            if (r.isError()) return r;
                            args.add(r.getOrThrow());
                        } else if (arg instanceof Number n) {
                            args.add(ops.createNumeric(n));
                        } else if (arg instanceof Boolean b) {
                            args.add(ops.createBoolean(b));
                        } else {
                            args.add(ops.createString(String.valueOf(arg)));
                        }
                    }
                    out.put("with", ops.createList(args.stream()));
                }
            } else if (contents instanceof KeybindContents k) {
                out.put("keybind", ops.createString(k.name()));
            } else {
                out.put("text", ops.createString(contents.resolve()));
            }
            Style s = input.getStyle();
            // Color is written as a number here, unlike Minecraft, which writes it as a string
            // such as a color name or a hex code; the style's font is not written at all.
            if (s.getColor() != null) out.put("color", ops.createInt(s.getColor()));
            if (s.isBold()) out.put("bold", ops.createBoolean(true));
            if (s.isItalic()) out.put("italic", ops.createBoolean(true));
            if (s.isUnderlined()) out.put("underlined", ops.createBoolean(true));
            if (s.isStrikethrough()) out.put("strikethrough", ops.createBoolean(true));
            if (s.isObfuscated()) out.put("obfuscated", ops.createBoolean(true));
            if (!input.getSiblings().isEmpty()) {
                List<T> extra = new ArrayList<>();
                for (Component sibling : input.getSiblings()) {
                    DataResult<T> r = encodeStart(ops, sibling);
                    if (r.isError()) return r;
                    extra.add(r.getOrThrow());
                }
                out.put("extra", ops.createList(extra.stream()));
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
            DataResult<Map<String, T>> asMap = ops.getMap(input);
            // A list is rejected here, unlike Minecraft, which reads a list as its first element
            // with the rest appended as siblings.
            if (asMap.isError()) return DataResult.error(() -> "Not a component: " + input);
            Map<String, T> map = asMap.getOrThrow();
            MutableComponent c;
            if (map.containsKey("translate")) {
                String key = ops.getStringValue(map.get("translate")).result().orElse("");
                String fallback = map.containsKey("fallback") ? ops.getStringValue(map.get("fallback")).result().orElse(null) : null;
                List<Object> args = new ArrayList<>();
                if (map.containsKey("with")) {
                    for (T arg : ops.getStream(map.get("with")).result().map(st -> st.toList()).orElse(List.of())) {
                        // Each argument is parsed as a component, so a number or boolean argument,
                        // which encodeStart writes as a primitive, fails here; Minecraft keeps
                        // such arguments as primitives.
                        DataResult<Component> r = parse(ops, arg);
                        if (r.isError()) return r;
                        args.add(r.getOrThrow());
                    }
                }
                c = Component.translatableWithFallback(key, fallback, args.toArray());
            } else if (map.containsKey("keybind")) {
                c = Component.keybind(ops.getStringValue(map.get("keybind")).result().orElse(""));
            } else {
                c = Component.literal(map.containsKey("text") ? ops.getStringValue(map.get("text")).result().orElse("") : "");
            }
            Style s = Style.EMPTY;
            if (map.containsKey("color")) s = s.withColor(ops.getNumberValue(map.get("color")).result().map(Number::intValue).orElse(0xFFFFFF));
            if (flag(ops, map, "bold")) s = s.withBold(true);
            if (flag(ops, map, "italic")) s = s.withItalic(true);
            if (flag(ops, map, "underlined")) s = s.withUnderlined(true);
            if (flag(ops, map, "strikethrough")) s = s.withStrikethrough(true);
            if (flag(ops, map, "obfuscated")) s = s.withObfuscated(true);
            c.setStyle(s);
            if (map.containsKey("extra")) {
                for (T sibling : ops.getStream(map.get("extra")).result().map(st -> st.toList()).orElse(List.of())) {
                    DataResult<Component> r = parse(ops, sibling);
                    if (r.isError()) return r;
                    c.append(r.getOrThrow());
                }
            }
            return DataResult.success(c);
        }

        private <T> boolean flag(DynamicOps<T> ops, Map<String, T> map, String key) {
            return map.containsKey(key) && ops.getBooleanValue(map.get(key)).result().orElse(false);
        }
    };

    /** The component as JSON text. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = jsonText(262144);
    /**
     * Both stream codecs send the component as a length-limited JSON string, unlike Minecraft,
     * which sends it as NBT using the buffer's registries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = jsonText(Integer.MAX_VALUE / 4);

    private static StreamCodec<RegistryFriendlyByteBuf, Component> jsonText(int maxLength) {
        StreamCodec<ByteBuf, String> text = ByteBufCodecs.stringUtf8(maxLength);
        return StreamCodec.of(
                (buf, c) -> text.encode(buf, CODEC.encodeStart(JsonOps.INSTANCE, c).getOrThrow().toString()),
                buf -> {
                    JsonElement json = JsonParser.parseString(text.decode(buf));
                    return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(io.netty.handler.codec.DecoderException::new);
                });
    }
}
