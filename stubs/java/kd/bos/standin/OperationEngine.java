/* Stand-in for the host platform: the operation engine and the service registry. */
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Reads registry/<app>.txt from the class path: "entity.operation = type [field=value] : plug-ins"
 * lines, where type is save or donothing, field=value the status a save sets, and plug-ins the
 * validators and services with their constructor arguments (true, false or an enum constant's
 * name); and "app.Service = class" lines of services called by name.
 */
public final class OperationEngine {
    private static final Map<String, Map<String, String>> REGISTRIES = new HashMap<>();

    private OperationEngine() {
    }

    /**
     * Runs the validators on all bills, drops the bills that got errors, gives a save's new bills
     * and their new entries their pks, runs the services with the option's variables, and writes a
     * save's bills.
     */
    public static OperationResult execute(String operateKey, String entityName, DynamicObject[] bills, OperateOption option) {
        // Operations are looked up in the text registry that `registry` reads from the class path,
        // not in the host's form metadata, and a key missing there throws here.
        String line = registry(entityName).get(entityName + "." + operateKey);
        if (line == null) {
            throw new KDBizException(new ErrorCode("UNKNOWN_OPERATION", "unknown operation " + operateKey + " of " + entityName));
        }
        String[] head = line.substring(0, line.indexOf(':')).trim().split("\\s+");
        boolean save = "save".equals(head[0]);
        OperationResult result = new OperationResult();
        List<ExtendedDataEntity> extended = new ArrayList<>();
        for (DynamicObject bill : bills) {
            extended.add(new ExtendedDataEntity(bill));
        }
        List<Object> plugins = plugins(line.substring(line.indexOf(':') + 1));
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractTmcBizOppValidator && !extended.isEmpty()) {
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) plugin;
                validator.init(option, operateKey, entityName);
                validator.validate(extended.toArray(new ExtendedDataEntity[0]));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity data : extended) {
            data.getErrors().forEach(error -> result.addMessage(data.getBillNo(), error));
            if (data.getErrors().isEmpty()) {
                passed.add(data.getDataEntity());
            }
        }
        if (passed.isEmpty()) {
            return result;
        }
        if (save) {
            for (DynamicObject bill : passed) {
                newId(bill);
                bill.getDataEntityType().getProperties().values().stream().filter(p -> p.getKind() == Property.Kind.ENTRY)
                        .forEach(p -> bill.getDynamicObjectCollection(p.getName()).forEach(OperationEngine::newId));
            }
        }
        Map<String, Object> variables = new LinkedHashMap<>(option == null ? new HashMap<>() : option.getVariables());
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractTmcBizOppService) {
                AbstractTmcBizOppService service = (AbstractTmcBizOppService) plugin;
                service.setOperationVariable(variables);
                service.process(passed.toArray(new DynamicObject[0]));
            }
        }
        if (save) {
            for (DynamicObject bill : passed) {
                if (head.length > 1) {
                    String[] status = head[1].split("=");
                    bill.set(status[0], status[1]);
                }
                Store.get().save(bill);
            }
        }
        return result;
    }

    private static void newId(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", Store.get().genId());
        }
    }

    /** Calls a service registered as "app.service": the named method, or its one-argument method. */
    public static Object invokeService(String app, String service, String methodName, Object[] args) {
        String className = registry(app + "_").get(app + "." + service);
        if (className == null) {
            throw new KDBizException(new ErrorCode("UNKNOWN_SERVICE", "unknown service " + app + "." + service));
        }
        try {
            Object target = Class.forName(className.trim()).getConstructor().newInstance();
            for (Method method : target.getClass().getMethods()) {
                boolean named = methodName == null ? method.getDeclaringClass() == target.getClass() : method.getName().equals(methodName);
                if (named && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Object> plugins(String text) {
        List<Object> plugins = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : (text + ",").toCharArray()) {
            if (c == ',' && depth == 0) {
                if (current.toString().trim().length() > 0) {
                    plugins.add(create(current.toString().trim()));
                }
                current.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            current.append(c);
        }
        return plugins;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object create(String spec) {
        int open = spec.indexOf('(');
        String className = open < 0 ? spec : spec.substring(0, open).trim();
        String[] args = open < 0 || spec.indexOf(')') == open + 1 ? new String[0]
                : spec.substring(open + 1, spec.lastIndexOf(')')).split(",");
        try {
            for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length != args.length) {
                    continue;
                }
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    String arg = args[i].trim();
                    values[i] = types[i].isEnum() ? Enum.valueOf((Class<Enum>) types[i], arg) : Boolean.valueOf(arg);
                }
                return constructor.newInstance(values);
            }
            throw new IllegalStateException("no constructor for " + spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + spec, e);
        }
    }

    private static synchronized Map<String, String> registry(String entityName) {
        String app = entityName.substring(0, entityName.indexOf('_'));
        return REGISTRIES.computeIfAbsent(app, a -> {
            Map<String, String> lines = new HashMap<>();
            try (InputStream in = OperationEngine.class.getClassLoader().getResourceAsStream("registry/" + a + ".txt")) {
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String text = reader.readLine(); text != null; text = reader.readLine()) {
                        int eq = text.indexOf('=');
                        if (!text.trim().startsWith("#") && eq > 0) {
                            lines.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read registry/" + a + ".txt", e);
            }
            return lines;
        });
    }
}
