package com.alvotro.argo.datamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class keeps permissions bitmask.
 */
public class ModelPermission implements Serializable, Cloneable {

   private static final long serialVersionUID = 1752866056346063809L;
   
   /**
    * Each permission owns one distinct bit, so masks combine with | and are tested with &. A new
    * flag needs a bit not yet taken.
    */
   public static final long PERM_OBSERVE               =     0x0001L;
   public static final long PERM_DEV_SETUP             =     0x0002L;
   public static final long PERM_DEV_MEDIA_LIVE        =     0x0004L;
   public static final long PERM_DEV_ARCHIVE           =     0x0008L;
   public static final long PERM_DEV_CONTROL           =     0x0010L;
   public static final long PERM_DEV_PTZ_CONTROL       =     0x0020L;
   public static final long PERM_DEV_PTZ_MANAGE        =     0x0040L;
   public static final long PERM_DEV_ELOG_VIEW         =     0x0080L;
   public static final long PERM_DEV_ELOG_ADD          =     0x0100L;
   public static final long PERM_DEV_ELOG_EDIT         =     0x0200L;
   public static final long PERM_DEV_VMX_MANIPULATE    =     0x0400L;
   public static final long PERM_DEV_VMX_SAVE_CONF     =     0x0800L;
   public static final long PERM_DEV_VMX_RECALL_CONF   =     0x1000L;
   public static final long PERM_DEV_DOWNLOAD          =     0x2000L;
   public static final long PERM_DEV_EMAIL             =     0x4000L;
   
   /**
    * The GUI and avatar bits are left out of PERM_FILTER_DEV_ANY, so filtering by that mask clears
    * them.
    */
   public static final long PERM_GUI_SETUP             =     0x8000L;
   public static final long PERM_GUI_OPEN              =     0x10000L;

   public static final long PERM_AVATAR_PROFILE        =     0x20000L;
   public static final long PERM_AVATAR_CURRENT_PROFILE =    0x40000L;


   //control/filtering masks
   public static final long PERM_FILTER_DEV_ANY        =     (PERM_OBSERVE | PERM_DEV_CONTROL | 
         PERM_DEV_MEDIA_LIVE | PERM_DEV_ARCHIVE | PERM_DEV_PTZ_CONTROL | PERM_DEV_PTZ_MANAGE | 
         PERM_DEV_ELOG_VIEW | PERM_DEV_ELOG_ADD | PERM_DEV_ELOG_EDIT | PERM_DEV_VMX_MANIPULATE | 
         PERM_DEV_VMX_SAVE_CONF | PERM_DEV_VMX_RECALL_CONF | PERM_DEV_DOWNLOAD | PERM_DEV_SETUP |
         PERM_DEV_EMAIL);
   
   /**
    * Mask of permissions.
    */
   private long permissions; 

   /**
    * Default constructor.
    */
   public ModelPermission() {
   }
   
   /**
    * Constructor building permission based on mask.
    * 
    * @param permissionsMask permission mask
    */
   public ModelPermission(long permissionsMask) {
      permissions = permissionsMask;
   }
   
   /**
    * Constructor parsing string 
    *    
    * @param permissionsString string containing characters 
    *    representing permissions
    */
   public ModelPermission(String permissionsString) {
      // An empty string yields no permissions. A null string throws NullPointerException when its
      // characters are read.
      this.permissions = 0L;
      for (char c: permissionsString.toCharArray()) {
         // Repeated letters are harmless since OR is idempotent. For example, "SL" gives 0x0002 |
         // 0x0004 = 0x0006.
         this.permissions |= getPermission(c);
      }
   }

   /**
    * Method filters provided permissions.
    * 
    * @param permissionsMask filtering permissions mask.
    */
   public void filterPermissions(long permissionsMask) {
      // Keeps only the bits present in both masks. For example, 0x0006 filtered by 0x0004 leaves
      // 0x0004, and a zero mask clears everything.
      this.permissions &= permissionsMask;
   }
   
   /**
    * Method checks if provided mask is permitted by 
    * current object.
    * 
    * @param permissionsMask permission mask
    * @return true if provided permissions mask is permitted
    */
   public boolean isPermittedAll(long permissionsMask) {
      // Every bit of the mask must be held, so a zero mask always passes.
      if((permissions & permissionsMask) == permissionsMask) {
         return true;
      }
      return false;
   }

   /**
    * Method checks if provided permission is permitted by 
    * current object.
    * 
    * @param permissionsMask permission mask
    * @return true if at least one provided permission is permitted
    */
   public boolean isPermittedAny(long permissionsMask) {
      // At least one shared bit is enough, and a zero mask never passes.
      if((permissions & permissionsMask) > 0) {
         return true;
      }
      return false;
   }
   
   /**
    * Method provides translation between letter and bitmask permission.
    * 
    * @param t permission character
    * @return long representing permission in bitmask
    */
   public static long getPermission(char t) {
      
      // A space maps to no permission, so padded strings still parse.
      if(t == ' ') {
         return 0L;
      }
      
      // Any other character missing from the table gives null, and unboxing that null throws
      // NullPointerException. PERM_OBSERVE has no letter, so it can only come from a numeric mask.
      return translation.get(t);
   }

   /**
    * map of permissions translation.
    */
   private static Map<Character, Long> translation = new HashMap<Character, Long>(){
      {
         // Letters are case-sensitive. 'p'/'P', 'a'/'A', 'm'/'M', 's'/'S' and 'v'/'V' map to
         // different bits.
         put('S',    PERM_DEV_SETUP             );
         put('L',    PERM_DEV_MEDIA_LIVE        );
         put('A',    PERM_DEV_ARCHIVE           );
         put('C',    PERM_DEV_CONTROL           );
         put('p',    PERM_DEV_PTZ_CONTROL       );
         put('P',    PERM_DEV_PTZ_MANAGE        );
         put('v',    PERM_DEV_ELOG_VIEW         );
         put('a',    PERM_DEV_ELOG_ADD          );
         put('e',    PERM_DEV_ELOG_EDIT         );
         put('M',    PERM_DEV_VMX_MANIPULATE    );
         put('m',    PERM_DEV_VMX_SAVE_CONF     );
         put('r',    PERM_DEV_VMX_RECALL_CONF   );
         put('D',    PERM_DEV_DOWNLOAD          );
         put('I',    PERM_DEV_EMAIL             );
         put('V',    PERM_GUI_OPEN              );
         put('s',    PERM_GUI_SETUP             );
         put('x',    PERM_AVATAR_PROFILE        );
         put('z',    PERM_AVATAR_CURRENT_PROFILE);
      }};

   @Override
   public boolean equals(Object obj) {
      return obj instanceof ModelPermission && ((ModelPermission) obj).permissions == permissions;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(permissions);
   }

   @Override
   public ModelPermission clone() throws CloneNotSupportedException {
      // A shallow copy is complete because the only state is a primitive long.
      return (ModelPermission) super.clone();
   }
}
