// Stand-in launcher, shared by the compat mods' stand-ins on Forge: plugins found by annotation, as they find them.
package standin.mods;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

/** The classes FML's scan data shows carrying an annotation, each made with its no-argument constructor. */
public final class ForgeScan {
    private ForgeScan() {}

    public static <T> List<T> instances(Class<? extends Annotation> annotation, Class<T> type) {
        List<T> out = new ArrayList<>();
        Type wanted = Type.getType(annotation);
        for (ModFileScanData scan : ModList.getAllScanData()) {
            for (ModFileScanData.AnnotationData data : scan.getAnnotations()) {
                if (data.annotationType().equals(wanted)) out.add(Hosts.make(data.clazz().getClassName(), type));
            }
        }
        return out;
    }
}
