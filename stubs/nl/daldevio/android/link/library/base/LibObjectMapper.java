// Stand-in for the maker's device model library: LibObjectMapper, the library's JSON mapper and device patches.
package nl.daldevio.android.link.library.base;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.github.fge.jsonpatch.diff.JsonDiff;

import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

/**
 * The one ObjectMapper of the library: it ignores properties it does not know and leaves out null
 * values. Devices go through it as JSON trees for patches (RFC 6902), e.g.
 * [{"op":"add","path":"/state/action","value":"Start"}].
 */
public final class LibObjectMapper {

    private static final ObjectMapper INSTANCE = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private LibObjectMapper() {
    }

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }

    /**
     * The patch that turns {@code from} into {@code to}, both as written by this mapper. Equal
     * objects give an empty patch.
     */
    public static JsonPatch createPatch(Object from, Object to) {
        JsonNode source = INSTANCE.valueToTree(from);
        JsonNode target = INSTANCE.valueToTree(to);
        return JsonDiff.asJsonPatch(source, target);
    }

    /**
     * Applies a patch to a device; the device itself is left as it was.
     *
     * @return a new device of the same class with the patch applied
     * @throws JsonPatchException when the patch does not fit the device (e.g. a missing path)
     * @throws JsonProcessingException when the patched JSON is no longer a device of that class
     */
    public static KitchenDevice<?> applyPatch(KitchenDevice<?> device, JsonPatch patch)
            throws JsonProcessingException, JsonPatchException {
        JsonNode patched = patch.apply(INSTANCE.valueToTree(device));
        return INSTANCE.treeToValue(patched, device.getClass());
    }
}
