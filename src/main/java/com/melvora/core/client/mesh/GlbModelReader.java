/*
 * Loads a binary glTF (GLB) model from a stream into a ChampionsMeshModel. read() buffers at most
 * MAX_FILE_BYTES and checks the 12-byte header. It then hands the bytes to the jgltf reader, and
 * convert() turns each TRIANGLES primitive into flat float and int arrays, resolves materials and
 * textures, builds the default scene's node tree and computes model bounds. The raw bytes are also
 * scanned for the JSON chunk to find the default scene index and per-node animation extras. Limits
 * are enforced as per-item caps plus running totals in a DecodeBudget and a NodeBudget that last
 * for one conversion, and any breach ends the load with an IOException.
 */
package com.melvora.core.client.mesh;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.javagl.jgltf.model.AccessorData;
import de.javagl.jgltf.model.AccessorModel;
import de.javagl.jgltf.model.GltfModel;
import de.javagl.jgltf.model.ImageModel;
import de.javagl.jgltf.model.MaterialModel;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.MeshPrimitiveModel;
import de.javagl.jgltf.model.NodeModel;
import de.javagl.jgltf.model.TextureModel;
import de.javagl.jgltf.model.io.GltfModelReader;
import de.javagl.jgltf.model.v2.MaterialModelV2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GlbModelReader {
    /**
     * Caps both the buffered stream length and the header's declared length: 32 × 1024 × 1024 =
     * 33,554,432 bytes.
     */
    public static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    /**
     * Vertex and index caps apply twice: to each primitive in convert() and to the running totals
     * kept by DecodeBudget.
     */
    public static final int MAX_VERTICES = 2_000_000;
    public static final int MAX_INDICES = 6_000_000;
    public static final int MAX_PRIMITIVES = 10_000;
    public static final int MAX_NODES = 10_000;
    /**
     * Root nodes are visited at depth 0, so a chain of up to 257 levels passes and the 258th
     * throws.
     */
    public static final int MAX_NODE_DEPTH = 256;
    public static final int MAX_EMBEDDED_TEXTURES = 64;
    /**
     * Ceiling on the sum of all decoded arrays charged through DecodeBudget.bytes(), shared by
     * every primitive of one model.
     */
    private static final long MAX_DECODED_ARRAY_BYTES = 256L * 1024L * 1024L;

    private GlbModelReader() {
    }

    /**
     * The header check runs on the buffered bytes before jgltf sees them. Runtime failures from
     * the library are rewrapped as IOException carrying the model id, so callers handle one
     * exception type. The same byte array is reused by defaultSceneIndex() and nodeAnimations(),
     * which parse the JSON chunk themselves.
     */
    public static ChampionsMeshModel read(ResourceLocation id, InputStream stream) throws IOException {
        byte[] bytes = readLimited(stream, MAX_FILE_BYTES);
        validateGlb(bytes);
        GltfModel gltf;
        try {
            gltf = new GltfModelReader().readWithoutReferences(new ByteArrayInputStream(bytes));
        } catch (RuntimeException exception) {
            throw new IOException("Invalid glTF model " + id, exception);
        }
        return convert(id, gltf, defaultSceneIndex(bytes), nodeAnimations(bytes, gltf));
    }

    /**
     * Checks only the header: the magic, version 2 and the declared total length, read as unsigned
     * so a value with the high bit set cannot pass as negative. The declared length may be shorter
     * than the array, so trailing bytes are tolerated, but it may not exceed the array or
     * MAX_FILE_BYTES. For example, a 100-byte array declaring 120 fails. Chunk contents are not
     * checked here.
     */
    public static void validateGlb(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 12) throw new IOException("GLB header is truncated");
        int magic = leInt(bytes, 0);
        int version = leInt(bytes, 4);
        long length = Integer.toUnsignedLong(leInt(bytes, 8));
        // "glTF" read as a little-endian int
        if (magic != 0x46546C67) throw new IOException("GLB magic must be glTF");
        if (version != 2) throw new IOException("Only GLB version 2 is supported");
        if (length < 12 || length > bytes.length || length > MAX_FILE_BYTES) {
            throw new IOException("GLB length is invalid");
        }
    }

    /**
     * Runs in two phases. First, every mesh primitive is decoded in file order into the primitives
     * list, and primitiveMap records by mesh identity which list positions came from that mesh, so
     * nodes can refer to primitives by index. Then the default scene's node tree is built from
     * that map, and the bounds are recomputed through node transforms when possible.
     */
    private static ChampionsMeshModel convert(
            ResourceLocation id,
            GltfModel gltf,
            int defaultSceneIndex,
            Map<NodeModel, MeshNodeAnimation> nodeAnimations) throws IOException {
        List<MeshPrimitive> primitives = new ArrayList<>();
        Map<MeshModel, List<Integer>> primitiveMap = new IdentityHashMap<>();
        Map<ResourceLocation, byte[]> embeddedTextures = new LinkedHashMap<>();
        float[] modelMinimum = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] modelMaximum = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        // One budget covers all primitives of this model, so the limits add up across meshes
        // rather than resetting.
        DecodeBudget budget = new DecodeBudget();
        for (MeshModel mesh : gltf.getMeshModels()) {
            List<Integer> indexes = new ArrayList<>();
            for (MeshPrimitiveModel primitive : mesh.getMeshPrimitiveModels()) {
                // Checked before appending, so at most MAX_PRIMITIVES primitives are accepted.
                if (primitives.size() >= MAX_PRIMITIVES) throw new IOException("GLB has too many primitives");
                // 4 is the glTF TRIANGLES mode
                if (primitive.getMode() != 4) {
                    throw new IOException("Unsupported primitive mode (only TRIANGLES is supported): "
                            + primitive.getMode());
                }
                AccessorModel positionAccessor = primitive.getAttributes().get("POSITION");
                if (positionAccessor == null) throw new IOException("Triangle primitive has no POSITION attribute");
                int vertexCount = elementCount(positionAccessor);
                if (vertexCount > MAX_VERTICES) throw new IOException("GLB primitive has too many vertices");
                budget.vertices(vertexCount);
                // Without an index accessor the vertices are taken as consecutive triples, so the
                // index count equals the vertex count; for example, 36 vertices give 12 triangles.
                int indexCount = primitive.getIndices() == null ? vertexCount : elementCount(primitive.getIndices());
                if (indexCount > MAX_INDICES) throw new IOException("GLB primitive has too many indices");
                budget.indices(indexCount);
                float[] positions = readFloats(positionAccessor, 3, false, budget);
                int[] indices = primitive.getIndices() == null ? null : readIndices(primitive.getIndices(), budget);
                if (indices != null) {
                    if (indices.length % 3 != 0) {
                        throw new IOException("Triangle index count is not divisible by three");
                    }
                    // positions.length / 3 is the decoded vertex count, and every index must fall
                    // in [0, that count).
                    validateIndices(indices, positions.length / 3);
                }
                // An optional attribute decodes to an empty array when it is absent or has fewer
                // components than expected. A NORMAL accessor with more than three components
                // still throws in readFloats().
                float[] normals = optionalFloats(primitive.getAttributes().get("NORMAL"), 3, budget);
                float[] texture = optionalFloats(primitive.getAttributes().get("TEXCOORD_0"), 2, budget);
                float[] colors = readColors(primitive.getAttributes().get("COLOR_0"), budget);
                // Normals are generated only when NORMAL yields nothing, using the validated
                // indices or sequential ones.
                if (normals.length == 0) normals = generateNormals(positions, indices, budget);
                if (indices == null) {
                    // Charges the sequential index array that a non-indexed primitive implies, 4
                    // bytes per vertex.
                    budget.bytes((long) vertexCount * Integer.BYTES);
                }
                float[][] bounds = bounds(positions);
                MeshMaterial material = material(primitive.getMaterialModel(), id, embeddedTextures);
                // Charges the arrays this primitive keeps, on top of the amounts already charged
                // while each array was decoded.
                budget.bytes((long) positions.length * Float.BYTES
                        + (long) normals.length * Float.BYTES
                        + (long) texture.length * Float.BYTES
                        + (long) colors.length * Float.BYTES
                        + (indices == null ? 0L : (long) indices.length * Integer.BYTES));
                MeshPrimitive converted = new MeshPrimitive(
                        positions,
                        normals,
                        texture,
                        colors,
                        indices,
                        material,
                        bounds[0],
                        bounds[1]);
                // The recorded index is the primitive's list position before appending, which is
                // what MeshNode primitive indices refer to.
                indexes.add(primitives.size());
                primitives.add(converted);
                include(modelMinimum, modelMaximum, bounds[0], bounds[1]);
            }
            // Stored even when a mesh has no primitives, so nodes using it get an empty list.
            primitiveMap.put(mesh, List.copyOf(indexes));
        }
        // With no primitives the infinite seeds would remain, so the model gets an empty box at
        // the origin instead.
        if (primitives.isEmpty()) {
            modelMinimum = new float[] {0F, 0F, 0F};
            modelMaximum = new float[] {0F, 0F, 0F};
        }
        List<MeshNode> roots = new ArrayList<>();
        if (!gltf.getSceneModels().isEmpty()) {
            // Clamps the requested scene into range; for example, scene 5 in a file with two
            // scenes selects scene 1.
            int sceneIndex = Math.max(0, Math.min(defaultSceneIndex, gltf.getSceneModels().size() - 1));
            NodeBudget nodeBudget = new NodeBudget();
            for (NodeModel node : gltf.getSceneModels().get(sceneIndex).getNodeModels()) {
                // Each root gets a fresh cycle-tracking set, but the node budget is shared by all
                // roots, so the node limit covers the whole scene.
                roots.add(node(node, primitiveMap, nodeAnimations, Collections.newSetFromMap(
                        new IdentityHashMap<>()), nodeBudget, 0));
            }
        }
        // Replaces the untransformed union with the bounds of positions after each node's
        // accumulated transform, because nodes can move, scale or repeat primitives.
        if (!roots.isEmpty() && !primitives.isEmpty()) {
            float[] transformedMinimum = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            float[] transformedMaximum = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            Matrix4f identity = new Matrix4f();
            for (MeshNode root : roots) {
                includeNodeBounds(root, identity, primitives, transformedMinimum, transformedMaximum);
            }
            // If no node referenced a primitive or no transformed point was finite, the minimum
            // stays infinite and the untransformed bounds are kept.
            if (Float.isFinite(transformedMinimum[0])) {
                modelMinimum = transformedMinimum;
                modelMaximum = transformedMaximum;
            }
        }
        // Only names are kept for animations and skins; unnamed ones become "animation" or "skin",
        // so names may repeat.
        List<String> animations = gltf.getAnimationModels().stream()
                .map(animation -> safeName(animation.getName(), "animation"))
                .toList();
        List<String> skins = gltf.getSkinModels().stream()
                .map(skin -> safeName(skin.getName(), "skin"))
                .toList();
        return new ChampionsMeshModel(id, primitives, roots, modelMinimum, modelMaximum,
                animations, skins, embeddedTextures);
    }

    /**
     * Builds one MeshNode by depth-first recursion. activeNodes holds only the nodes on the
     * current path: a node is added on entry and removed after its children. A true cycle
     * therefore throws, while a node shared by two parents is converted once per parent. Each
     * visit, including such repeats, counts against the shared NodeBudget.
     */
    private static MeshNode node(
            NodeModel value,
            Map<MeshModel, List<Integer>> primitiveMap,
            Map<NodeModel, MeshNodeAnimation> nodeAnimations,
            Set<NodeModel> activeNodes,
            NodeBudget budget,
            int depth) throws IOException {
        if (value == null) throw new IOException("glTF scene contains a null node");
        if (depth > MAX_NODE_DEPTH) throw new IOException("glTF node hierarchy is too deep");
        if (++budget.count > MAX_NODES) throw new IOException("glTF has too many scene nodes");
        if (!activeNodes.add(value)) throw new IOException("glTF node hierarchy contains a cycle");
        List<Integer> indexes = new ArrayList<>();
        for (MeshModel mesh : value.getMeshModels()) {
            // Meshes absent from primitiveMap contribute nothing rather than failing.
            indexes.addAll(primitiveMap.getOrDefault(mesh, List.of()));
        }
        List<MeshNode> children = new ArrayList<>();
        for (NodeModel child : value.getChildren()) {
            children.add(node(child, primitiveMap, nodeAnimations, activeNodes, budget, depth + 1));
        }
        activeNodes.remove(value);
        float[] transform;
        try {
            // A transform that throws falls back to the identity rather than failing the whole
            // model.
            transform = value.computeLocalTransform(null);
        } catch (RuntimeException exception) {
            transform = MeshNode.identity();
        }
        return new MeshNode(safeName(value.getName(), "node"), transform, indexes, children,
                nodeAnimations.getOrDefault(value, MeshNodeAnimation.NONE));
    }

    /**
     * Only MaterialModelV2 values are translated; any other value, including null, gets
     * MeshMaterial.defaultMaterial(). Alpha modes other than MASK and BLEND map to OPAQUE.
     * Textures are resolved first, so the embedded texture limit can abort the load here.
     */
    private static MeshMaterial material(
            MaterialModel value,
            ResourceLocation modelId,
            Map<ResourceLocation, byte[]> embeddedTextures) throws IOException {
        if (value instanceof MaterialModelV2 material) {
            ResourceLocation base = texture(material.getBaseColorTexture(), modelId, embeddedTextures);
            ResourceLocation emissive = texture(material.getEmissiveTexture(), modelId, embeddedTextures);
            MeshAlphaMode alpha = switch (material.getAlphaMode()) {
                case MASK -> MeshAlphaMode.MASK;
                case BLEND -> MeshAlphaMode.BLEND;
                default -> MeshAlphaMode.OPAQUE;
            };
            return new MeshMaterial(
                    material.getBaseColorFactor(),
                    base,
                    material.getEmissiveFactor(),
                    emissive,
                    alpha,
                    material.getAlphaCutoff(),
                    material.isDoubleSided(),
                    material.getMetallicFactor(),
                    material.getRoughnessFactor());
        }
        return MeshMaterial.defaultMaterial();
    }

    /**
     * Returns a resource location for a texture, or null when there is no usable image. Embedded
     * bytes are keyed by modelId.m_135827_() plus "embedded/" and a content hash, so identical
     * images share one entry and count once toward MAX_EMBEDDED_TEXTURES. An image given by URI is
     * resolved relative to the directory part of modelId.m_135815_().
     */
    private static ResourceLocation texture(TextureModel texture, ResourceLocation modelId,
            Map<ResourceLocation, byte[]> embeddedTextures) throws IOException {
        if (texture == null) return null;
        ImageModel image = texture.getImageModel();
        if (image == null) return null;
        ByteBuffer data = image.getImageData();
        if (data != null) {
            // duplicate() gives an independent position, so reading the bytes leaves the image
            // buffer's own position unchanged.
            ByteBuffer copy = data.duplicate();
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            ResourceLocation embedded = new ResourceLocation(modelId.m_135827_(), "embedded/" + sha256(bytes));
            // A new distinct image is refused once 64 are stored, while a repeat of a stored one
            // still succeeds.
            if (!embeddedTextures.containsKey(embedded) && embeddedTextures.size() >= MAX_EMBEDDED_TEXTURES) {
                throw new IOException("GLB has too many embedded textures");
            }
            embeddedTextures.putIfAbsent(embedded, bytes);
            return embedded;
        }
        String uri = image.getUri();
        // Blank, inline data, backslashed or root-anchored URIs produce no texture rather than an
        // error.
        if (uri == null || uri.isBlank() || uri.startsWith("data:") || uri.contains("\\")
                || uri.startsWith("/")) return null;
        String path = uri.startsWith("./") ? uri.substring(2) : uri;
        // Any ".." in the remaining path, even inside a file name, yields null.
        if (path.contains("..")) return null;
        String modelPath = modelId.m_135815_();
        int slash = modelPath.lastIndexOf('/');
        // For example, with uri "./tex/skin.png" and m_135815_() returning "models/hero.glb", the
        // path becomes "models/tex/skin.png".
        String directory = slash < 0 ? "" : modelPath.substring(0, slash + 1);
        try {
            // If the ResourceLocation constructor throws for this path, the texture is dropped
            // instead of failing the load.
            return new ResourceLocation(modelId.m_135827_(), directory + path);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static float[] optionalFloats(AccessorModel accessor, int components, DecodeBudget budget) throws IOException {
        return accessor == null ? new float[0] : readFloats(accessor, components, true, budget);
    }

    /**
     * Returns RGBA floats: four-component colors pass through, three-component colors get alpha 1,
     * and any other count is ignored. For example, two RGB colors decode to 6 floats and expand to
     * 8: {r0,g0,b0,1,r1,g1,b1,1}. The expanded copy is charged in addition to the source.
     */
    private static float[] readColors(AccessorModel accessor, DecodeBudget budget) throws IOException {
        if (accessor == null) return new float[0];
        int components = accessor.getElementType().getNumComponents();
        if (components != 3 && components != 4) return new float[0];
        float[] source = readFloats(accessor, components, true, budget);
        if (components == 4) return source;
        float[] result = new float[(source.length / 3) * 4];
        budget.bytes((long) result.length * Float.BYTES);
        for (int i = 0; i < source.length / 3; i++) {
            System.arraycopy(source, i * 3, result, i * 4, 3);
            result[i * 4 + 3] = 1F;
        }
        return result;
    }

    /**
     * Decodes an accessor into a flat array of elements × components floats. A component count
     * mismatch throws, except that with allowMismatch a smaller count returns an empty array. The
     * element product is computed in long, so an oversized accessor is rejected before allocation,
     * and the array is charged before it is created.
     */
    private static float[] readFloats(AccessorModel accessor, int expectedComponents,
            boolean allowMismatch, DecodeBudget budget) throws IOException {
        AccessorData data = accessor.getAccessorData();
        if (data == null) throw new IOException("Accessor has no decoded data");
        int components = data.getNumComponentsPerElement();
        if (components != expectedComponents) {
            if (allowMismatch && components <= expectedComponents) return new float[0];
            throw new IOException("Accessor component count mismatch");
        }
        // A little-endian duplicate leaves the accessor's own buffer untouched and matches GLB
        // byte order.
        ByteBuffer buffer = data.createByteBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        long values = (long) data.getNumElements() * (long) components;
        if (values > Integer.MAX_VALUE) throw new IOException("Accessor is too large");
        budget.bytes(values * Float.BYTES);
        float[] result = new float[(int) values];
        for (int i = 0; i < result.length; i++) {
            result[i] = componentAsFloat(buffer, accessor.getComponentType(), accessor.isNormalized());
        }
        return result;
    }

    /**
     * Reads each element as an unsigned 8-, 16- or 32-bit value, and any other component type
     * throws. Values are widened to long, so a 32-bit index above Integer.MAX_VALUE is reported
     * instead of wrapping negative. The range against the vertex count is checked separately by
     * validateIndices().
     */
    private static int[] readIndices(AccessorModel accessor, DecodeBudget budget) throws IOException {
        AccessorData data = accessor.getAccessorData();
        if (data == null || data.getNumComponentsPerElement() != 1) throw new IOException("Invalid index accessor");
        ByteBuffer buffer = data.createByteBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int count = data.getNumElements();
        budget.bytes(Integer.BYTES * (long) count);
        int[] result = new int[count];
        for (int i = 0; i < result.length; i++) {
            long value = switch (accessor.getComponentType()) {
                case 5121 -> Byte.toUnsignedInt(buffer.get());
                case 5123 -> Short.toUnsignedInt(buffer.getShort());
                case 5125 -> Integer.toUnsignedLong(buffer.getInt());
                default -> throw new IOException("Unsupported index component type: " + accessor.getComponentType());
            };
            if (value > Integer.MAX_VALUE) throw new IOException("Index exceeds renderer range");
            result[i] = (int) value;
        }
        return result;
    }

    private static void validateIndices(int[] indices, int vertexCount) throws IOException {
        for (int index : indices) {
            if (index < 0 || index >= vertexCount) {
                throw new IOException("Triangle index is outside POSITION accessor");
            }
        }
    }

    /**
     * Reads one component and advances the buffer by its width: 1, 2 or 4 bytes for the integer
     * types and 4 for float. When normalized, integer types are divided by their largest positive
     * value. Float components are returned as stored, whatever the flag says.
     */
    private static float componentAsFloat(ByteBuffer buffer, int type, boolean normalized) throws IOException {
        return switch (type) {
            case 5120 -> normalize(buffer.get(), normalized, 127F);
            case 5121 -> normalize(Byte.toUnsignedInt(buffer.get()), normalized, 255F);
            case 5122 -> normalize(buffer.getShort(), normalized, 32767F);
            case 5123 -> normalize(Short.toUnsignedInt(buffer.getShort()), normalized, 65535F);
            case 5125 -> normalize(Integer.toUnsignedLong(buffer.getInt()), normalized, 4294967295F);
            case 5126 -> buffer.getFloat();
            default -> throw new IOException("Unsupported accessor component type: " + type);
        };
    }

    /**
     * For example, unsigned byte 255 gives 1.0. Signed byte -128 gives -128/127, about -1.008,
     * which the clamp raises to -1.
     */
    private static float normalize(Number value, boolean normalized, float divisor) {
        if (!normalized) return value.floatValue();
        float result = value.floatValue() / divisor;
        return Math.max(-1F, Math.min(1F, result));
    }

    /**
     * Builds smooth per-vertex normals. Each triangle's cross product (b - a) × (c - a) is added
     * to its three vertices, so larger triangles weigh more, and each sum is then scaled to unit
     * length. Winding sets the direction. A vertex left with near-zero length, such as one no
     * triangle uses, gets its Y component set to 1.
     */
    private static float[] generateNormals(float[] positions, int[] indices, DecodeBudget budget) throws IOException {
        // Charges the normal array and, for non-indexed input, the sequential index array created
        // next.
        budget.bytes((long) positions.length * Float.BYTES);
        if (indices == null) budget.bytes((long) (positions.length / 3) * Integer.BYTES);
        float[] normals = new float[positions.length];
        int[] triangleIndices = indices == null ? MeshPrimitiveIndices.sequential(positions.length / 3) : indices;
        // The i + 2 bound drops a trailing incomplete triangle, and the check below skips
        // references past the position array.
        for (int i = 0; i + 2 < triangleIndices.length; i += 3) {
            int a = triangleIndices[i] * 3;
            int b = triangleIndices[i + 1] * 3;
            int c = triangleIndices[i + 2] * 3;
            if (a + 2 >= positions.length || b + 2 >= positions.length || c + 2 >= positions.length) continue;
            float abx = positions[b] - positions[a];
            float aby = positions[b + 1] - positions[a + 1];
            float abz = positions[b + 2] - positions[a + 2];
            float acx = positions[c] - positions[a];
            float acy = positions[c + 1] - positions[a + 1];
            float acz = positions[c + 2] - positions[a + 2];
            float nx = aby * acz - abz * acy;
            float ny = abz * acx - abx * acz;
            float nz = abx * acy - aby * acx;
            for (int index : new int[] {a, b, c}) {
                normals[index] += nx;
                normals[index + 1] += ny;
                normals[index + 2] += nz;
            }
        }
        for (int i = 0; i < normals.length; i += 3) {
            float length = (float) Math.sqrt(normals[i] * normals[i] + normals[i + 1] * normals[i + 1]
                    + normals[i + 2] * normals[i + 2]);
            if (length > 0.000001F) {
                normals[i] /= length;
                normals[i + 1] /= length;
                normals[i + 2] /= length;
            } else {
                normals[i + 1] = 1F;
            }
        }
        return normals;
    }

    /**
     * Returns {minimum, maximum} over every xyz triple. If the minimum X is not finite, as with no
     * positions, a zero box is returned instead.
     */
    private static float[][] bounds(float[] positions) {
        float[] minimum = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] maximum = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (int i = 0; i + 2 < positions.length; i += 3) {
            minimum[0] = Math.min(minimum[0], positions[i]);
            minimum[1] = Math.min(minimum[1], positions[i + 1]);
            minimum[2] = Math.min(minimum[2], positions[i + 2]);
            maximum[0] = Math.max(maximum[0], positions[i]);
            maximum[1] = Math.max(maximum[1], positions[i + 1]);
            maximum[2] = Math.max(maximum[2], positions[i + 2]);
        }
        if (!Float.isFinite(minimum[0])) return new float[][] {{0F, 0F, 0F}, {0F, 0F, 0F}};
        return new float[][] {minimum, maximum};
    }

    private static void include(float[] modelMinimum, float[] modelMaximum, float[] minimum, float[] maximum) {
        for (int i = 0; i < 3; i++) {
            modelMinimum[i] = Math.min(modelMinimum[i], minimum[i]);
            modelMaximum[i] = Math.max(modelMaximum[i], maximum[i]);
        }
    }

    /**
     * Walks the node tree with world = parent × local, so a child is placed inside its parent's
     * space. Each referenced primitive's positions are transformed, and only finite points widen
     * the box, while null or out-of-range indices are skipped. The parent matrix is copied rather
     * than modified, so sibling subtrees start from the same matrix.
     */
    private static void includeNodeBounds(MeshNode node, Matrix4f parent, List<MeshPrimitive> primitives,
            float[] minimum, float[] maximum) {
        Matrix4f world = new Matrix4f(parent).mul(new Matrix4f().set(node.localTransformInternal()));
        Vector3f point = new Vector3f();
        for (Integer index : node.primitiveIndices()) {
            if (index == null || index < 0 || index >= primitives.size()) continue;
            float[] positions = primitives.get(index).positionsInternal();
            for (int i = 0; i + 2 < positions.length; i += 3) {
                world.transformPosition(positions[i], positions[i + 1], positions[i + 2], point);
                if (!Float.isFinite(point.x) || !Float.isFinite(point.y) || !Float.isFinite(point.z)) continue;
                minimum[0] = Math.min(minimum[0], point.x);
                minimum[1] = Math.min(minimum[1], point.y);
                minimum[2] = Math.min(minimum[2], point.z);
                maximum[0] = Math.max(maximum[0], point.x);
                maximum[1] = Math.max(maximum[1], point.y);
                maximum[2] = Math.max(maximum[2], point.z);
            }
        }
        for (MeshNode child : node.children()) {
            includeNodeBounds(child, world, primitives, minimum, maximum);
        }
    }

    /**
     * Copies the stream into memory in requests of at most 8 KiB until maximum bytes. A read
     * returning 0 falls back to a single-byte read so the loop keeps progressing. After exactly
     * maximum bytes one more byte is probed: a stream of exactly maximum bytes loads, and one byte
     * more throws. The stream is not closed here.
     */
    private static byte[] readLimited(InputStream stream, int maximum) throws IOException {
        if (stream == null) throw new IOException("GLB stream is null");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        while (total < maximum) {
            int request = Math.min(buffer.length, maximum - total);
            int count = stream.read(buffer, 0, request);
            if (count < 0) break;
            if (count == 0) {
                int single = stream.read();
                if (single < 0) break;
                total++;
                output.write(single);
                continue;
            }
            total += count;
            output.write(buffer, 0, count);
        }
        if (total == maximum && stream.read() >= 0) {
            throw new IOException("GLB exceeds " + maximum + " bytes");
        }
        return output.toByteArray();
    }

    /**
     * Collects per-node animation settings from each node's "extras" in the JSON chunk. JSON node
     * i is paired with gltf.getNodeModels() entry i, over the overlap of both lists only. A
     * runtime failure stops the scan and returns what was collected so far, so malformed extras
     * never fail the load.
     */
    private static Map<NodeModel, MeshNodeAnimation> nodeAnimations(byte[] glb, GltfModel gltf) {
        Map<NodeModel, MeshNodeAnimation> result = new IdentityHashMap<>();
        try {
            JsonObject root = jsonChunk(glb);
            if (root == null || !root.has("nodes") || !root.get("nodes").isJsonArray()) return result;
            JsonArray nodes = root.getAsJsonArray("nodes");
            List<NodeModel> models = gltf.getNodeModels();
            for (int i = 0; i < Math.min(nodes.size(), models.size()); i++) {
                JsonElement node = nodes.get(i);
                if (!node.isJsonObject()) continue;
                MeshNodeAnimation animation = MeshNodeAnimation.fromExtras(node.getAsJsonObject().get("extras"));
                if (animation != MeshNodeAnimation.NONE) result.put(models.get(i), animation);
            }
        } catch (RuntimeException ignored) {
        }
        return result;
    }

    /**
     * Walks the chunks after the 12-byte header; each starts with an 8-byte header of
     * little-endian length and type. The first JSON chunk is parsed and returned if it is an
     * object. A negative length, a chunk running past the array or no JSON chunk gives null, and
     * parse errors propagate to the caller.
     */
    private static JsonObject jsonChunk(byte[] glb) {
        for (int offset = 12; offset + 8 <= glb.length;) {
            int length = leInt(glb, offset);
            int type = leInt(glb, offset + 4);
            if (length < 0 || offset + 8L + (long) length > glb.length) return null;
            // "JSON" chunk type read as a little-endian int
            if (type == 0x4E4F534A) {
                String json = new String(glb, offset + 8, length, StandardCharsets.UTF_8).trim();
                JsonElement parsed = JsonParser.parseString(json);
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            }
            offset += 8 + length;
        }
        return null;
    }

    /**
     * Repeats the chunk walk to read the top-level "scene" number. Missing, negative or malformed
     * values give 0, and convert() clamps larger values to the last scene.
     */
    private static int defaultSceneIndex(byte[] glb) {
        try {
            for (int offset = 12; offset + 8 <= glb.length;) {
                int length = leInt(glb, offset);
                int type = leInt(glb, offset + 4);
                if (length < 0 || offset + 8L + (long) length > glb.length) return 0;
                if (type == 0x4E4F534A) {
                    String json = new String(glb, offset + 8, length, StandardCharsets.UTF_8).trim();
                    JsonElement parsed = JsonParser.parseString(json);
                    if (!parsed.isJsonObject()) return 0;
                    JsonObject root = parsed.getAsJsonObject();
                    return root.has("scene") ? Math.max(0, root.get("scene").getAsInt()) : 0;
                }
                offset += 8 + length;
            }
        } catch (RuntimeException ignored) {
        }
        return 0;
    }

    /**
     * Callers keep offset + 4 within the array.
     */
    private static int leInt(byte[] value, int offset) {
        return ByteBuffer.wrap(value, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static String safeName(String name, String fallback) {
        return name == null || name.isBlank() ? fallback : name;
    }

    private static int elementCount(AccessorModel accessor) throws IOException {
        AccessorData data = accessor == null ? null : accessor.getAccessorData();
        if (data == null || data.getNumElements() < 0) {
            throw new IOException("Accessor has no valid element count");
        }
        return data.getNumElements();
    }

    /**
     * Returns the first 8 bytes of the SHA-256 digest as 16 lowercase hex characters, used as a
     * content key. If the algorithm is unavailable, the array's hash code in hex is used instead.
     */
    private static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder result = new StringBuilder(16);
            for (int i = 0; i < 8; i++) result.append(String.format("%02x", digest[i]));
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            return Integer.toHexString(Arrays.hashCode(bytes));
        }
    }

    private static final class MeshPrimitiveIndices {
        /**
         * Returns {0, 1, ..., count - 1}, the implied index list of a non-indexed primitive.
         */
        private static int[] sequential(int count) {
            int[] value = new int[count];
            for (int i = 0; i < count; i++) value[i] = i;
            return value;
        }
    }

    private static final class NodeBudget {
        /**
         * Shared by all recursive node() calls of one scene.
         */
        private int count;
    }

    // Running totals across all primitives of one model
    private static final class DecodeBudget {
        private long vertices;
        private long indices;
        private long bytes;

        /**
         * Adds before comparing, so a total may reach the limit exactly but not pass it.
         */
        void vertices(long count) throws IOException {
            vertices += count;
            if (vertices > MAX_VERTICES) throw new IOException("GLB has too many total vertices");
        }

        void indices(long count) throws IOException {
            indices += count;
            if (indices > MAX_INDICES) throw new IOException("GLB has too many total indices");
        }

        /**
         * Comparing against the ceiling minus count avoids long overflow in bytes + count, and a
         * negative count is refused. For example, with 200 MiB charged, a 56 MiB request lands
         * exactly on the 256 MiB ceiling and passes, while 60 MiB fails.
         */
        void bytes(long count) throws IOException {
            if (count < 0 || bytes > MAX_DECODED_ARRAY_BYTES - count) {
                throw new IOException("GLB decoded data exceeds memory budget");
            }
            bytes += count;
        }
    }
}
