/*
 * Builds StateListDrawable backgrounds that swap between pressed, selected and normal images as a
 * view's state changes. createStateDrawable converts each loosely typed argument through
 * toDrawable, which needs the constructor's Context to resolve paths, then hands them to the
 * shared static builder; createColorStateDrawable wraps three ARGB ints directly.
 */
package com.valteza.UITool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.script.runtime.BitmapUtil;
import com.script.runtime.FileUtil;

public final class StateDrawableView extends View {
    /**
     * Read only by toDrawable to resolve and decode image paths.
     */
    private Context context =null;
	public StateDrawableView(Context context) {
		super(context);
		this.context=context;
	}
	
	@SuppressWarnings("deprecation")
	private Drawable toDrawable(Object obj){
		Drawable drawable =null;
		// An Integer is taken as a packed ARGB colour, a GradientDrawable is returned as is, and
		// any other unmatched type leaves the result null.
		if(obj instanceof Integer){
			drawable = new ColorDrawable((Integer) obj);
		}else if(obj instanceof Bitmap){
			drawable = new BitmapDrawable((Bitmap)obj);
		}else if(obj instanceof GradientDrawable){
			drawable = (GradientDrawable)obj;
		}else if(obj instanceof String){
			String str=obj.toString();
			// Strings are dispatched by first character: "#RRGGBB" or "#AARRGGBB" goes to
			// Color.parseColor, "@" paths decode with the Context, "%" and "$" paths without it,
			// and any other prefix yields null.
			if(str.startsWith("#")){
				drawable = new ColorDrawable(Color.parseColor(str));
			}else if(str.startsWith("@")){
				drawable = new BitmapDrawable(BitmapUtil.decodeBitmap(context,FileUtil.resolvePath(context,str)));
			}else if((str.startsWith("%"))||(str.startsWith("$"))){
				drawable = new BitmapDrawable(BitmapUtil.decodeBitmap(FileUtil.resolvePath(context,str)));
			}
		}
		return drawable;
	}
	
	/** 
    * 利用颜色创建不同状态的StateListDrawable对象  
    * @param pressed 按下颜色  
    * @param selected 选中颜色  
    * @param normal 默认颜色  
    * @return 返回状态pressed_enabled,enabled_focused,enabled,focused,empty的StateListDrawable对象  
    */  
	public static StateListDrawable createColorStateDrawable(int pressed,  
            int selected, int normal) {  
        ColorDrawable p = new ColorDrawable(pressed);  
        ColorDrawable s = new ColorDrawable(selected);  
        ColorDrawable n = new ColorDrawable(normal);  
        return buildStateListDrawable(p, s, n);  
    }  
	
	@SuppressWarnings("deprecation")
	private static StateListDrawable buildStateListDrawable(Drawable pressed,  
            Drawable selected, Drawable normal) {  
        StateListDrawable bg = new StateListDrawable();  
        // Order matters because a StateListDrawable uses the first entry whose states all hold:
        // enabled and pressed shows pressed, enabled and focused shows selected, merely enabled
        // shows normal, disabled but focused shows selected, and the empty set catches the rest.
        bg.addState(View.PRESSED_ENABLED_STATE_SET, pressed);  
        bg.addState(View.ENABLED_FOCUSED_STATE_SET, selected);  
        bg.addState(View.ENABLED_STATE_SET, normal);  
        bg.addState(View.FOCUSED_STATE_SET, selected);  
        bg.addState(View.EMPTY_STATE_SET, normal);  

        return bg;  
    }  
	
	/** 
    * 利用Drawable创建不同状态的StateListDrawable对象  
    * @param pressed 按下Drawable  
    * @param selected 选中Drawable  
    * @param normal 默认Drawable  
    * @return 返回状态pressed_enabled,enabled_focused,enabled,focused,empty的StateListDrawable对象  
    */ 
	public final StateListDrawable createStateDrawable(Object pressed,  
           Object selected, Object normal) {  
		// later arguments are only converted once the earlier ones succeeded
		Drawable p = toDrawable(pressed);  
		if(p!=null){
			Drawable s = toDrawable(selected);  
			if(s!=null){
				Drawable n = toDrawable(normal);  
				if(n!=null){
					return buildStateListDrawable(p, s, n);  
				}
			}
		}
        // Reached when any of the three arguments fails to convert.
        return null;
    }  
	  
}
