/*
 * Reports cookies set without the httponly or secure flag under the cookiesvalidations key.
 * cfcookie tags go through the shared boolean-attribute check. A cfheader that sends Set-Cookie is
 * checked by scanning its value text. A script assignment to a cookie. variable is checked by
 * resolving its secure and httponly members. A missing httponly is an error and a missing secure a
 * warning, but a script member that resolves to a function call is lowered to a warning.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTStructInitializer;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.runtime.Cast;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class CookieRule 
{

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) 
    {      
        String tagname = node.getTagName();
        
        if ("cfcookie".equalsIgnoreCase(tagname)){
            RulesCommon.checkBooleanAttribute("cookiesvalidations",node,validator, "httponly","error");
            RulesCommon.checkBooleanAttribute("cookiesvalidations",node,validator, "secure","warning");
        }
        else if ("cfheader".equalsIgnoreCase(tagname)){
            Node nameattr = node.getNamedAttribute("name");
            
            if (null != nameattr){
                // Only the name literal's first token is read, so the header name must be plain
                // text to match set-cookie, ignoring case.
                String headername = ((ASTliteral)nameattr).tokens.get(0).toString();
                
                if (null != headername && headername.equalsIgnoreCase("set-cookie") && node.getNamedAttribute("value") instanceof ASTliteral){
                    boolean httponly = false;
                    boolean secure = false;
                    Node value = node.getNamedAttribute("value");
                    Vector tokens = ((ASTliteral) value).tokens;
                    // var keeps the last plain-text token, so an expression token only repeats the
                    // test on the text before it. The match is a case-insensitive substring test:
                    // "id=1; Secure; HttpOnly" sets both flags.
                    String var = null;
                    for (int i = 0; i < tokens.size(); i++) {
                        Object t = tokens.get(i);
                        if (t instanceof String){
                            var = (String)t;
                            var = var.toLowerCase();
                        }
                        if (null != var){
                            if (var.contains("httponly"))
                                httponly = true;
                            if (var.contains("secure"))
                                secure = true;
                        }
                    }
                    // Each missing flag is reported separately on the value node, so one header
                    // can yield both an error and a warning.
                    if (!httponly){
                        validator.collectValidationResult("cookiesvalidations",RB.getString(CookieRule.class,"CookieNotSet.HTTP"),null,"error",value);
                    }
                    if (!secure)
                        validator.collectValidationResult("cookiesvalidations", RB.getString(CookieRule.class, "CookieNotSet.SECURE"),null,"warning",value);
                }
            }
        }
    }
    
    public static void validate(ASTcfscriptStatement node, CFMLSecurityAnalyzerValidator validator) 
    {
        Token startToken = node.getStartToken();
        String varname = startToken.image;
        // The assigned variable name must begin with cookie., ignoring case. secure is checked
        // before httponly.
        if (null != varname && varname.toLowerCase().startsWith("cookie.")){
            _validate(node,validator,"secure",varname);
            _validate(node,validator,"httponly",varname);
        }
    }
    
    private static void _validate(ASTcfscriptStatement node, CFMLSecurityAnalyzerValidator validator, String attr, String varname){
       // The flag is looked up as a member of the cookie variable: cookie.sid with attr secure
       // gives cookie.sid.secure.
       VariableType type = RulesCommon.getVariableTypeFromAppcfcsOrCurrentfile(varname +"."+attr,node,node,new ArrayList<String>());
       String var = null;
       String severity = "warning";
       // httponly starts as an error and secure as a warning. A member that resolves to a function
       // call is lowered to a warning whatever the flag.
       if ("httponly".equals(attr))
           severity = "error";
       if (RulesCommon.isFunctionType(type))
           severity = "warning";
       // Only a constant gives a value to test. Anything else, including a function call, is
       // reported as not given and recorded as failing.
       if (type != null && type.getType().equals("constant")){
           var = type.getValue();
       }
       else {
           validator.collectValidationResult("cookiesvalidations", attr+" "+RB.getString(RulesCommon.class,"AttribNotGiven"), null,severity,node);
           validator.collectInvalidValidationResult("cookiesvalidations", false, node);
       }
       // A constant that casts to false is reported, pointing at the matching key of the struct
       // initializer on the right side when one is found, and otherwise at the whole statement. A
       // constant that casts to true reports nothing.
       if (null != var && !Cast._boolean(var))
       {             
           Node inode = node.getNamedAttribute("RVAL");
           boolean nodeFound = false;
       
           if (inode instanceof ASTStructInitializer){
               try{
                   Set keyset = ((ASTStructInitializer)inode).getInitializers().keySet();
                   Iterator iter = keyset.iterator();
                   while (iter.hasNext()){
                       Object o = iter.next();
                       if ((o instanceof Token) && ((Token)o).image.equalsIgnoreCase(attr)){
                           nodeFound = true;
                           validator.collectValidationResult("cookiesvalidations", attr+" "+RB.getString(RulesCommon.class,"AttribFalse"), null,severity,((ASTStructInitializer)inode).getInitializers().get(o));
                       }
                   }
               } catch(Throwable e){ /*No handling */}
           }
            if (!nodeFound)
               validator.collectValidationResult("cookiesvalidations", attr+" "+RB.getString(RulesCommon.class,"AttribFalse"), null,severity,node);
        }   
   }
}
