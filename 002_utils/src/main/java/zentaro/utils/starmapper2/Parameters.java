package zentaro.utils.starmapper2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class has utility methods to operate on map parameters which can be
 * tampered by the user.
 */
public class Parameters implements Serializable {
    /**
     * Allows plugging custom validations.
     * <code>ParamHandler</code> is a functor for
     * operations on values set by user.
     */
    public static interface ParamHandler extends Serializable {
        /**
         * Performs cheking on user-entered values.
         * Calling this method should indicate that
         * the parameter is being set and a feedback
         * (valid or invalid) should be returned.
         *
         * @param param User provided parameter. If object should
         * be primitive, it is automatically wrapped
         * @throws IllegalArgumentException On invalid parameter
         */
        public void checkParam(Object param) throws IllegalArgumentException;
    }
    
    /** <code>ParamHandler</code> for boolean values */
    public static final ParamHandler BOOLEAN_PARAM_HANDLER = new ParamHandler() {
        public void checkParam(Object object) {
            if (!(object instanceof Boolean)) {
                throw new IllegalArgumentException("Parameters must be of type Boolean");
            }
        }
    };
    
    /** Map of parameters */
    protected final Map params = new HashMap(32);
    
    /** Map of reserved keys to their handlers */
    protected final Map reservedKeys = new HashMap(16);
    
    /**
     * Checks and then stores. A handler that throws leaves the previous value in place.
     */
    private void validate(String key, Object value) {
        ParamHandler handler = (ParamHandler)this.reservedKeys.get(key);
        if (handler != null) {
            handler.checkParam(value);
        }
        this.params.put(key, value);
    }
    
    /**
     * Returns the boolean parameter.
     *
     * @return Inner boolean value or false if parameter is not set
     */
    public boolean getBoolean(String key) {
        // Compares by value, since a deserialized Boolean is a new instance. A missing key reads
        // as false.
        return Boolean.TRUE.equals(this.params.get(key));
    }
    
    /** Sets the boolean parameter  */
    public void setBoolean(String key, boolean value) {
        validate(key, (value ? Boolean.TRUE : Boolean.FALSE));
    }
    
    /**
     * Returns the integer parameter. May throw a
     * <code>ClassCastException</code> if the parameter is not
     * of type <code>Integer</code>
     *
     * @return Inner int value
     */
    public int getInt(String key)
    throws ClassCastException
    {
        // A missing key makes the unboxing throw NullPointerException, not ClassCastException.
        return ((Integer)this.params.get(key)).intValue();
    }
    
    /** Sets the integer parameter */
    public void setInt(String key, int value) {
        validate(key, new Integer(value));
    }
    
    /**
     * Returns the String parameter. May throw a
     * <code>ClassCastException</code> if the parameter is not
     * of type <code>String</code>
     *
     * @return Inner String value
     */
    public String getString(String key)
    throws ClassCastException
    {
        // A missing key returns null.
        return (String)this.params.get(key);
    }
    
    /** Sets the String parameter */
    public void setString(String key, String value) {
        validate(key, value);
    }
    
    /**
     * Returns the parameter of arbitrary type.
     *
     * @return Inner parameter value
     */
    public Object getObject(String key) {
        // Does NOT check cast
        return this.params.get(key);
    }
    
    /** Sets the parameter of arbitrary type */
    public void setObject(String key, Object value) {
        validate(key, value);
    }
    
}
