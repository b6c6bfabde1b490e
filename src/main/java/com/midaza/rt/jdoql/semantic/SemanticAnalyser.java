/*
 * Checks parsed query parts against the candidate class and the imports, writing the resolved
 * information back into the objects passed in. Ordering entries receive their field metadata.
 * Parameters and variables receive a resolved type name plus a Type built from the loaded class.
 * The filter tree is walked by a SemanticAnalyserVisitor. Failures in the ordering, parameter and
 * variable checks surface as QuerySemanticException, and none of these methods returns a value.
 */
package com.midaza.rt.jdoql.semantic;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.imports.ImportResolver;
import com.midaza.rt.jdoql.ordering.Order;
import com.midaza.rt.jdoql.ordering.OrderCollection;
import com.midaza.rt.jdoql.parameters.Parameter;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.types.Type;
import com.midaza.rt.jdoql.variables.Variable;
import com.midaza.rt.jdoql.variables.VariableCollection;
import com.midaza.rt.metadata.FieldMetaData;

import java.util.Iterator;

import javax.jdo.PersistenceManager;

public class SemanticAnalyser {
  private LocalPersistenceManager pm;
  
  public SemanticAnalyser(PersistenceManager pm) {
    // The cast requires the caller's manager to be a LocalPersistenceManager; any other
    // implementation makes this constructor throw ClassCastException.
    this.pm = (LocalPersistenceManager) pm;
  }
  
  public void analyseFilter(FilterTree filter, ParameterCollection params, VariableCollection vars, ImportResolver importResolver, Class candidate)  {
    // All checking of the filter happens inside the visitor; this method only builds it with the
    // given collections and starts the walk.
    filter.visit(new SemanticAnalyserVisitor(pm, params, vars, importResolver, candidate));
  }
  
  public void analyseOrdering(OrderCollection orders, Class candidate) {
    Order order;
    FieldMetaData fieldMetadata;
    for(Iterator iter = orders.iterator(); iter.hasNext();) {
      order = (Order) iter.next();
      // Finds the candidate class's metadata by its fully qualified name, then the field by the
      // order's name.
      fieldMetadata = pm.getClassManager().getClassMetaData(candidate.getName()).getFieldMetaData(order.getName());
      
      // An unknown field aborts the pass, and orders processed before it keep the metadata already
      // set on them.
      if (fieldMetadata == null) {
        throw new QuerySemanticException("the Field "+ order.getName()+" used for ordering isn't a member of the Candidate Class"); }
    
      order.setMetadata(fieldMetadata);
    }
  }
  
  /**
   * For each parameter, maps a primitive name to its wrapper, resolves the result through the
   * imports, and loads it with the factory's user class loader. The Type built from that class is
   * then stored on the parameter, so a declared int is resolved as Integer.
   */
  public void analyseParameter(ParameterCollection params, ImportResolver resolver) {
    Parameter param = null;
    Class resolvedParamClass = null;
    try {
      for (Iterator iter = params.iterator(); iter.hasNext();) {
        param = (Parameter)iter.next();
        
        // primitive type names are mapped to their wrapper classes
        String paramType = param.getTypeName();
        if (paramType.equals("boolean")) {paramType = "Boolean";} else if (paramType.equals("byte")) { paramType = "Byte";
        } else if (paramType.equals("char")) { paramType = "Character";} else if (paramType.equals("double")) { paramType = "Double";
        } else if (paramType.equals("float")) { paramType = "Float";} else if (paramType.equals("int")) { paramType = "Integer";
        } else if (paramType.equals("long")) { paramType = "Long";} else if (paramType.equals("short")) { paramType = "Short"; }
        
        String type = resolver.resolveClass(paramType);
        
        param.setTypeName(type); 
        
        resolvedParamClass = ((LocalPersManagerFactory)pm.getPersistenceManagerFactory()).loadUserClass(type);
        param.setType(Type.forJavaClass(resolvedParamClass)); 
      }
    } catch (ClassNotFoundException e) { 
      // setTypeName has already stored the resolved name before loadUserClass fails, so this
      // message shows the resolved name rather than the declared one.
      throw new QuerySemanticException("the Parameter "+param.getName()+" has an invalid type "+param.getTypeName()); 
    } catch (RuntimeException ex) {
       // Any RuntimeException is reported as an import failure. When the resolver throws,
       // setTypeName has not yet run, so the message shows the type name as declared.
       throw new QuerySemanticException("The Parameter "+param.getName()+" could not be resolved, because the Type : "+param.getTypeName()+" couldn't be found in the Import");
    }
  }
  
  /**
   * Same steps as analyseParameter but without the primitive-to-wrapper mapping, so a variable's
   * declared name goes to the resolver unchanged.
   */
  public void analyseVariables(VariableCollection vars, ImportResolver resolver) {
    Variable var = null;
    Class resolvedParamClass = null;
    try {
      for (Iterator iter = vars.iterator(); iter.hasNext();) {
        var = (Variable)iter.next();
        String type = resolver.resolveClass(var.getTypeName());
        var.setTypeName(type);
        
        resolvedParamClass = ((LocalPersManagerFactory)pm.getPersistenceManagerFactory()).loadUserClass(type);
        
        var.setType(Type.forJavaClass(resolvedParamClass)); 
      }
    } catch (ClassNotFoundException e) { 
      // The resolved name was stored by setTypeName before loading failed, so it is the name shown
      // here.
      throw new QuerySemanticException("the Variable "+var.getName()+" has an invalid type "+var.getTypeName()); 
    } catch (RuntimeException ex) {
      throw new QuerySemanticException("The Variable "+var.getName()+" could not be resolved, because the Type : "+var.getTypeName()+" couldn't be found in the Import");
    }
  }
}
