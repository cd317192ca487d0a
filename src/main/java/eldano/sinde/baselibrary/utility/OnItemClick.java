package eldano.sinde.baselibrary.utility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes the method the item-click listener of the AdapterViews with these ids. The method takes
 * the arguments (AdapterView, View, int position, long id), or the ones of them it declares.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnItemClick {
    int[] ids();
}
