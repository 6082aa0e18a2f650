/*
 * Boots the whole application context through ControllerTest's setup and checks that each of the
 * seven listed controller classes resolves to a bean. getBean throws when no bean of the type
 * exists, so the loop fails on the first controller that is missing.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.controllers.CommentController;
import app.controllers.DialogController;
import app.controllers.LineController;
import app.controllers.MainController;
import app.controllers.ProjectController;
import app.controllers.RecorderController;
import app.controllers.RegisterController;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class AppTest extends ControllerTest {

    @Autowired
    ApplicationContext context;

    @Test
    void contextStartsWithAllControllers() {
        for (Class<?> controller : new Class<?>[] {MainController.class, RegisterController.class, ProjectController.class,
                DialogController.class, LineController.class, RecorderController.class, CommentController.class}) {
            assertNotNull(context.getBean(controller));
        }
    }
}
