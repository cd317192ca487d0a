package eldano.sinde.baselibrary.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value BaseActivity / BaseFragment save to the state bundle and restore from
 * it by reflection. The value must be Serializable or Parcelable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoSaveInActivity {
}
