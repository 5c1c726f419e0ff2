/*
 * Swing panel that edits one Client through Beans Binding. initComponents builds the widgets and
 * ties the title label, the license field and the component combo box to paths that start at the
 * panel's own client property. It then starts every binding at once with bindingGroup.bind().
 * setClient announces a change of that property so the bindings re-read the new object. The
 * Aplicar button hands control to client.showLicInfo(), and binding messages reach the red label
 * at the bottom through the listener added in the constructor.
 */
package dalnevex;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ClientEditor extends JPanel {
    /**
     * Starts from Client.createTestClient() so the bindings have an object to read when bind()
     * runs inside the constructor.
     */
    private Client client = Client.createTestClient();
    /**
     * Holds all three bindings; it is created and bound inside initComponents.
     */
    private BindingGroup bindingGroup;
    private JLabel clientInfoLabel;
    private JLabel componentCodeLabel;
    /**
     * Bound both ways to client.componentString.
     */
    private JComboBox componentComboBox;
    /**
     * Has only a fixed one-item model and no binding, so its selection reaches no Client property.
     */
    private JComboBox componentComboBox1;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel licenseLabel;
    private JTextField licenseTextField;
    /**
     * Attached only to the license text field binding.
     */
    private RequiredStringValidator requiredStringValidator;
    private JLabel usernameLabel;
    /**
     * Bold red label that the LoggingBindingListener receives as its output target.
     */
    private JLabel validationMsgLabel;

    public ClientEditor() {
        initComponents();
        // bindingGroup exists only once initComponents has run, so the listener can only be
        // attached here, after the bindings are already bound.
        bindingGroup.addBindingListener(new LoggingBindingListener(validationMsgLabel));
    }

    public Client getClient() {
        return client;
    }

    /**
     * Firing a change of the client property lets bindings with client paths switch to the new
     * object; as with any Component.firePropertyChange, no event is fired when old and new are
     * equal and non-null, e.g. when the current client is passed again.
     */
    public void setClient(Client client) {
        Client oldClient = this.client;
        this.client = client;
        firePropertyChange("client", oldClient, client);
    }

    /**
     * Creates every widget first, because each binding needs its target component to exist, then
     * configures and binds them, lays them out, and calls bindingGroup.bind() only at the very
     * end.
     */
    private void initComponents() {
        bindingGroup = new BindingGroup();
        requiredStringValidator = new RequiredStringValidator();
        usernameLabel = new JLabel();
        clientInfoLabel = new JLabel();
        validationMsgLabel = new JLabel();
        licenseLabel = new JLabel();
        licenseTextField = new JTextField();
        componentCodeLabel = new JLabel();
        componentComboBox = new JComboBox<>();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        componentComboBox1 = new JComboBox<>();

        // Style 1 is Font.BOLD; this title label shows the license value rather than fixed text.
        usernameLabel.setFont(new Font("Dialog", 1, 24));
        // READ_WRITE with this as source, so the label text follows client.license whenever it or
        // the client changes.
        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${client.license}"), usernameLabel,
                BeanProperty.create("text"), "displayNameTitle");
        bindingGroup.addBinding(binding);

        // Style 0 is Font.PLAIN.
        clientInfoLabel.setFont(new Font("Dialog", 0, 24));
        clientInfoLabel.setText("Licencia: ");

        validationMsgLabel.setFont(new Font("Dialog", 1, 11));
        validationMsgLabel.setForeground(new Color(255, 0, 0));

        licenseLabel.setText("Código licencia:");

        // Same license path as the title label, so text typed here is written to client.license
        // and the title follows it.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${client.license}"), licenseTextField,
                BeanProperty.create("text"), "license");
        // Empty or null text fails RequiredStringValidator, and Beans Binding then does not write
        // the value back to client.license.
        binding.setValidator(requiredStringValidator);
        bindingGroup.addBinding(binding);

        componentCodeLabel.setText("Componente:");

        // The model holds one item, NETPRO, so that is the only choice the user can make in this
        // combo box.
        componentComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"NETPRO"}));
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${client.componentString}"), componentComboBox,
                BeanProperty.create("selectedItem"), "componentString");
        bindingGroup.addBinding(binding);

        jButton1.setText("Aplicar");
        // Routes the click to jButton1ActionPerformed.
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel1.setText("Sistema:");

        // Fixed single-item list, shown for display only because no binding reads it.
        componentComboBox1.setModel(new DefaultComboBoxModel<>(new String[]{"Nexo 4.12"}));

        // Horizontally, the three labels share one column and the fields share another 27 pixels
        // to the right. The parallel group created with false is not resizable, so the
        // combo-box-and-button row takes the 233-pixel width of the license field, and the
        // stretching preferred gap pushes jButton1 to its right edge.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(validationMsgLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(23, 23, 23)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(componentCodeLabel)
                                    .add(licenseLabel)
                                    .add(jLabel1))
                                .add(27, 27, 27)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(componentComboBox1, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                    .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
                                        .add(layout.createSequentialGroup()
                                        .add(componentComboBox, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(jButton1))
                                        .add(GroupLayout.LEADING, licenseTextField, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE))))
                            .add(clientInfoLabel))
                        .add(0, 23, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(124, 124, 124)
                        .add(usernameLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically there is a 27-pixel title row, then three baseline-aligned rows spaced 35, 27
        // and 27 pixels apart, then a gap of at least 29 that grows so the 18-pixel validation
        // label stays at the bottom.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(clientInfoLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                    .add(usernameLabel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                .add(35, 35, 35)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(licenseTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(licenseLabel))
                .add(27, 27, 27)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(componentComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(componentCodeLabel)
                    .add(jButton1))
                .add(27, 27, 27)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(componentComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .addPreferredGap(LayoutStyle.RELATED, 29, Short.MAX_VALUE)
                .add(validationMsgLabel, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Binding the group copies the current client values into the components; after that the
        // READ_WRITE bindings keep both sides in step.
        bindingGroup.bind();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // Uses the field, so after setClient this acts on the replacement client.
        client.showLicInfo();
    }

    private void componentComboBoxActionPerformed(ActionEvent evt) {
        // Stores the selected index as the client's component code, e.g. 0 for NETPRO, the only
        // entry.
        client.setComponentCode(componentComboBox.getSelectedIndex());
    }

    public static void main(String[] args) {
        // Builds the window on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame("Nexo Administrador de Licencias");
                // Closing the window ends the JVM.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(new ClientEditor());
                // pack sizes the frame to the layout's preferred sizes, and a null location
                // reference centers it on screen.
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
