// The targeting CMS scripts (on Ext JS 4): the built-in collector and characteristic plugins and the
// Experience Optimizer panel with its visitors, personas, characteristics, trends and goals.
Ext.namespace('Hippo.Targeting');

/** Characteristic plugins whose target group properties are chosen from options ({name, value}). */
Ext.define('Hippo.Targeting.OptionsCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin',
    propertyValue: '',

    nameOf: function (value) {
        return Hippo.Targeting.nameOf(this.options, value);
    },

    getEditorFields: function () {
        return [{
            xtype: 'checkboxgroup', fieldLabel: 'Values', columns: 2, width: 420, cls: 'target-group-checkboxgroup',
            items: Ext.Array.map(this.options || [], function (option) {
                return {boxLabel: option.name, name: 'property', inputValue: option.value};
            })
        }];
    },

    getProperties: function (values) {
        var me = this;
        return Ext.Array.map(Hippo.Targeting.list(values.property), function (name) {
            return {name: name, value: me.propertyValue};
        });
    }
});

Ext.define('Hippo.Targeting.PageViewsCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin',
    label: 'Page URL (e.g. /site/news)'
});

Ext.define('Hippo.Targeting.CityCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin',
    label: 'City'
});

Ext.define('Hippo.Targeting.CountryCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin',
    label: 'Country code'
});

Ext.define('Hippo.Targeting.ContinentCharacteristicPlugin', {
    extend: 'Hippo.Targeting.OptionsCharacteristicPlugin',
    label: 'Continent code',

    constructor: function (config) {
        this.callParent(arguments);
        this.options = [];
        Ext.Object.each(this.continentsMap || {}, function (code, name) {
            this.options.push({name: name, value: code});
        }, this);
        if (this.options.length === 0) {
            this.getEditorFields = Hippo.Targeting.CharacteristicPlugin.prototype.getEditorFields;
        }
    }
});

Ext.define('Hippo.Targeting.ReferrerCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin',

    describe: function (targetGroup) {
        return Hippo.Targeting.encode(this.renderedValuesPrefix || '') + ' ' + this.callParent(arguments);
    }
});

Ext.define('Hippo.Targeting.ReturningVisitorCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin'
});

Ext.define('Hippo.Targeting.TrackingCookieCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin'
});

Ext.define('Hippo.Targeting.GroupsCharacteristicPlugin', {
    extend: 'Hippo.Targeting.OptionsCharacteristicPlugin',

    constructor: function (config) {
        this.callParent(arguments);
        this.options = this.groups;
    }
});

Ext.define('Hippo.Targeting.DocumentTypeCharacteristicPlugin', {
    extend: 'Hippo.Targeting.OptionsCharacteristicPlugin',
    propertyValue: '1',

    constructor: function (config) {
        this.callParent(arguments);
        this.options = Ext.Array.map(this.documentTypes || [], function (type) {
            return {name: type.name, value: type.type};
        });
    }
});

Ext.define('Hippo.Targeting.DayOfWeekCharacteristicPlugin', {
    extend: 'Hippo.Targeting.OptionsCharacteristicPlugin',

    constructor: function (config) {
        this.callParent(arguments);
        this.options = Ext.Array.map(this.daysOfWeek || [], function (day) {
            return {name: day.name, value: day.index};
        });
    }
});

/** Collector plugins whose data is one choice ({name, value}) of a radio group. */
Ext.define('Hippo.Targeting.ChoiceCollectorPlugin', {
    extend: 'Hippo.Targeting.CollectorPlugin',

    describe: function (data) {
        return Hippo.Targeting.encode(Hippo.Targeting.nameOf(this.choices, this.valueOf(data)));
    },

    getEditorFields: function (data) {
        var current = String(this.valueOf(data || {}));
        return [{
            xtype: 'radiogroup', fieldLabel: 'Value', columns: 1, cls: 'targeting-data-radiogroup',
            items: Ext.Array.map(this.choices || [], function (choice) {
                return {boxLabel: choice.name, name: 'choice', inputValue: choice.value, checked: String(choice.value) === current};
            })
        }];
    }
});

Ext.define('Hippo.Targeting.ReturningVisitorCollectorPlugin', {
    extend: 'Hippo.Targeting.ChoiceCollectorPlugin',

    valueOf: function (data) {
        return String(!!data.returningVisitor);
    },

    getData: function (values) {
        return {collectorId: this.collector, returningVisitor: values.choice === 'true'};
    }
});

Ext.define('Hippo.Targeting.DayOfWeekCollectorPlugin', {
    extend: 'Hippo.Targeting.ChoiceCollectorPlugin',

    constructor: function (config) {
        this.callParent(arguments);
        this.choices = Ext.Array.map(this.daysOfWeek || [], function (day) {
            return {name: day.name, value: day.index};
        });
    },

    valueOf: function (data) {
        return data.lastVisitDayOfWeek;
    },

    getData: function (values) {
        return {collectorId: this.collector, lastVisitDayOfWeek: parseInt(values.choice, 10)};
    }
});

Ext.define('Hippo.Targeting.GeoIPCollectorPlugin', {
    extend: 'Hippo.Targeting.ChoiceCollectorPlugin',

    constructor: function (config) {
        this.callParent(arguments);
        this.choices = Ext.Array.map(this.locations || [], function (location, index) {
            return {name: [location.city, location.country, location.continent].join(', '), value: String(index)};
        });
    },

    describe: function (data) {
        return Hippo.Targeting.encode(Ext.Array.filter([data.city, data.country, data.continent], function (part) {
            return !!part;
        }).join(', '));
    },

    valueOf: function (data) {
        var found = '';
        Ext.Array.each(this.locations || [], function (location, index) {
            if (location.city === data.city && location.country === data.country) {
                found = String(index);
            }
        });
        return found;
    },

    getData: function (values) {
        var location = this.locations[parseInt(values.choice, 10)] || {};
        return {collectorId: this.collector, city: location.city || '', country: location.country || '', continent: location.continent || '',
            latitude: parseFloat(location.latitude) || 0, longitude: parseFloat(location.longitude) || 0};
    }
});

Ext.define('Hippo.Targeting.GroupsCollectorPlugin', {
    extend: 'Hippo.Targeting.CollectorPlugin',

    describe: function (data) {
        return Hippo.Targeting.encode(((data && data.groups) || []).join(', '));
    },

    getEditorFields: function (data) {
        var current = (data && data.groups) || [];
        return [{
            xtype: 'checkboxgroup', fieldLabel: 'Groups', columns: 2, cls: 'targeting-data-checkboxgroup',
            items: Ext.Array.map(this.groups || [], function (group) {
                return {boxLabel: group, name: 'groups', inputValue: group, checked: Ext.Array.contains(current, group)};
            })
        }];
    },

    getData: function (values) {
        return {collectorId: this.collector, groups: Hippo.Targeting.list(values.groups)};
    }
});

Ext.define('Hippo.Targeting.ReferrerCollectorPlugin', {
    extend: 'Hippo.Targeting.CollectorPlugin'
});

Ext.define('Hippo.Targeting.DocumentTypesCollectorPlugin', {
    extend: 'Hippo.Targeting.TermsFrequencyCollectorPlugin',

    nameOf: function (type) {
        return Hippo.Targeting.nameOf(Ext.Array.map(this.documentTypes || [], function (documentType) {
            return {name: documentType.name, value: documentType.type};
        }), type);
    },

    getEditorFields: function (data) {
        var current = Ext.Object.getKeys((data && data.termFreq) || {});
        return [{
            xtype: 'checkboxgroup', fieldLabel: 'Document types', columns: 2, cls: 'targeting-data-checkboxgroup',
            items: Ext.Array.map(this.documentTypes || [], function (documentType) {
                return {boxLabel: documentType.name, name: 'terms', inputValue: documentType.type,
                    checked: Ext.Array.contains(current, documentType.type)};
            })
        }];
    }
});

/**
 * The Experience Optimizer: tabs with the visitors (live), personas, characteristics with their target
 * groups, trends and goals, all on the targeting REST at restUrl.
 */
Ext.define('Hippo.Targeting.ExperienceOptimizerPanel', {
    extend: 'Ext.tab.Panel',
    height: 640,
    cls: 'eop-panel',

    initComponent: function () {
        this.characteristicPlugins = this.characteristicPlugins || {};
        this.collectorPlugins = this.collectorPlugins || {};
        this.items = [this.createVisitorsTab(), this.createPersonasTab(), this.createCharacteristicsTab(),
            this.createTrendsTab(), this.createGoalsTab()];
        this.callParent(arguments);
        this.loadVisitors();
        this.loadPersonas();
        this.loadCharacteristics();
        this.loadGoals();
        if (this.updateIntervalSeconds > 0) {
            this.updater = setInterval(Ext.bind(function () {
                if (this.liveUpdate && this.isVisible()) {
                    this.loadVisitors();
                }
            }, this), this.updateIntervalSeconds * 1000);
        }
    },

    url: function (path) {
        return this.restUrl + path;
    },

    grid: function (fields, columns, config) {
        return Ext.apply({
            xtype: 'grid', cls: 'eop-grid', store: Ext.create('Ext.data.Store', {fields: fields, data: []}),
            columns: Ext.Array.map(columns, function (column) {
                return Ext.apply({flex: 1}, column);
            })
        }, config);
    },

    selected: function (grid) {
        var selection = grid.getSelectionModel().getSelection();
        return selection.length ? selection[0].data : null;
    },

    formWindow: function (title, fields, onSave) {
        var form = Ext.create('Ext.form.Panel', {bodyPadding: 8, border: false, items: fields, defaults: {width: 420}});
        var window = Ext.create('Ext.window.Window', {
            title: title, width: 480, modal: true, layout: 'fit', items: [form],
            buttons: [{text: 'Save', handler: function () {
                if (form.getForm().isValid()) {
                    onSave(form.getForm().getValues(), window);
                }
            }}, {text: 'Cancel', handler: function () {
                window.close();
            }}]
        });
        window.show();
        return window;
    },

    // Visitors

    createVisitorsTab: function () {
        var me = this;
        me.liveUpdate = me.updateIntervalSeconds > 0 && me.updateDefaultOn;
        me.visitorsGrid = Ext.create('Ext.grid.Panel', me.grid(['id', 'country', 'segment', 'lastActionTime'], [
            {text: 'Visitor', dataIndex: 'id', flex: 2},
            {text: 'Country', dataIndex: 'country'},
            {text: 'Segment', dataIndex: 'segment'},
            {text: 'Last action', dataIndex: 'lastActionTime', renderer: function (time) {
                return new Date(time).toLocaleString();
            }}
        ], {
            title: 'Visitors',
            tbar: [{text: 'Live update', enableToggle: true, pressed: me.liveUpdate, disabled: !(me.updateIntervalSeconds > 0),
                toggleHandler: function (button, pressed) {
                    me.liveUpdate = pressed;
                }}, {text: 'Refresh', handler: me.loadVisitors, scope: me}],
            listeners: {itemclick: function (view, record) {
                me.showVisitor(record.get('id'));
            }}
        }));
        return me.visitorsGrid;
    },

    loadVisitors: function () {
        var grid = this.visitorsGrid;
        Hippo.Targeting.request('GET', this.url('/visitors/'), undefined, function (response) {
            grid.getStore().loadData(response && response.data ? response.data.items : []);
        });
    },

    showVisitor: function (visitorId) {
        Ext.create('Ext.window.Window', {
            title: 'Visitor details', width: 640, height: 480, layout: 'fit',
            items: [Ext.create('Hippo.Targeting.VisitorDetailsPanel', {restUrl: this.restUrl, visitorId: visitorId,
                collectorPlugins: this.collectorPlugins, title: Hippo.Targeting.encode(visitorId)})]
        }).show();
    },

    // Personas

    createPersonasTab: function () {
        var me = this;
        me.personasGrid = Ext.create('Ext.grid.Panel', me.grid(['id', 'name', 'description', 'segmentName', 'rules', 'alterEgoData'], [
            {text: 'Name', dataIndex: 'name'},
            {text: 'Segment', dataIndex: 'segmentName'},
            {text: 'Rules', dataIndex: 'rules', flex: 2, renderer: function (rules) {
                return Ext.Array.map(rules || [], function (rule) {
                    return (rule.type === 'OR_RULE' ? 'or ' : 'and ') + Hippo.Targeting.encode(rule.characteristic + ': ' + (rule.targetGroupName || rule.targetGroupId));
                }).join(' ');
            }},
            {text: 'Description', dataIndex: 'description', flex: 2}
        ], {
            title: 'Personas',
            tbar: [{text: 'New persona', handler: function () {
                me.editPersona({rules: []});
            }}, {text: 'Edit', handler: function () {
                if (me.selected(me.personasGrid)) {
                    me.editPersona(me.selected(me.personasGrid));
                }
            }}, {text: 'Delete', handler: function () {
                var persona = me.selected(me.personasGrid);
                if (persona) {
                    Hippo.Targeting.request('DELETE', me.url('/personas/'), {items: [{id: persona.id}]}, Ext.bind(me.loadPersonas, me));
                }
            }}]
        }));
        return me.personasGrid;
    },

    /** The personas with their alter ego data of every collector that a plugin names. */
    loadPersonas: function () {
        var grid = this.personasGrid, collectors = Ext.Object.getKeys(this.collectorPlugins);
        Ext.Object.each(this.characteristicPlugins, function (id, plugin) {
            Ext.Array.include(collectors, plugin.collector);
        });
        Hippo.Targeting.request('GET', this.url('/personas/?collectors=' + encodeURIComponent(Ext.Array.clean(collectors).join(','))), undefined, function (response) {
            grid.getStore().loadData(response ? response.items : []);
        });
    },

    editPersona: function (persona) {
        var me = this, chosen = {}, type = 'AND_RULE', groups = [];
        if (!me.characteristics) {
            Ext.Msg.alert('Persona', 'The characteristics have not loaded yet.');
            return;
        }
        Ext.Array.each(persona.rules || [], function (rule) {
            chosen[rule.characteristic + '/' + rule.targetGroupId] = rule;
            type = rule.type;
        });
        Ext.Array.each(me.characteristics || [], function (characteristic) {
            Ext.Array.each(characteristic.targetGroups || [], function (group) {
                var key = characteristic.id + '/' + group.id;
                groups.push({boxLabel: Hippo.Targeting.encode(characteristic.id + ': ' + group.name), name: 'group', inputValue: key, checked: !!chosen[key]});
            });
        });
        me.formWindow(persona.id ? 'Edit persona' : 'New persona', [
            {xtype: 'textfield', name: 'name', fieldLabel: 'Name', allowBlank: false, value: persona.name},
            {xtype: 'textareafield', name: 'description', fieldLabel: 'Description', value: persona.description},
            {xtype: 'radiogroup', fieldLabel: persona.id ? 'Added groups match' : 'Matches', items: [
                {boxLabel: 'all target groups', name: 'type', inputValue: 'AND_RULE', checked: type !== 'OR_RULE'},
                {boxLabel: 'any target group', name: 'type', inputValue: 'OR_RULE', checked: type === 'OR_RULE'}]},
            {xtype: 'checkboxgroup', fieldLabel: 'Target groups', columns: 1, items: groups}
        ], function (values, window) {
            var checked = Hippo.Targeting.list(values.group), rules = Ext.Array.filter(persona.rules || [], function (rule) {
                return Ext.Array.contains(checked, rule.characteristic + '/' + rule.targetGroupId);
            });
            Ext.Array.each(checked, function (key) {
                var parts = key.split('/');
                if (!chosen[key]) {
                    rules.push({type: values.type, characteristic: parts[0], targetGroupId: parts[1]});
                }
            });
            var item = {name: values.name, description: values.description, rules: rules, alterEgoData: persona.alterEgoData || []};
            if (persona.id) {
                item.id = persona.id;
            }
            Hippo.Targeting.request('POST', me.url('/personas/'), {items: [item]}, function () {
                window.close();
                me.loadPersonas();
            });
        });
    },

    // Characteristics

    createCharacteristicsTab: function () {
        this.characteristicsPanel = Ext.create('Ext.panel.Panel', {title: 'Characteristics', autoScroll: true, bodyPadding: 8});
        return this.characteristicsPanel;
    },

    loadCharacteristics: function () {
        var me = this;
        Hippo.Targeting.request('GET', me.url('/characteristics/'), undefined, function (response) {
            var ids = Ext.Array.pluck(response && response.data ? response.data.items : [], 'id'), loaded = [];
            Ext.Array.each(ids, function (id, index) {
                Hippo.Targeting.request('GET', me.url('/characteristics/' + encodeURIComponent(id)), undefined, function (characteristic) {
                    loaded[index] = characteristic;
                    if (Ext.Array.clean(loaded).length === ids.length) {
                        me.characteristics = loaded;
                        me.showCharacteristics();
                    }
                });
            });
        });
    },

    showCharacteristics: function () {
        var me = this, panel = me.characteristicsPanel;
        panel.removeAll();
        Ext.Array.each(me.characteristics, function (characteristic) {
            var plugin = me.characteristicPlugins[characteristic.id];
            var icon = plugin && plugin.iconUrl ? '<img class="eop-icon" src="' + plugin.iconUrl + '" alt=""/>' : '';
            var grid = Ext.create('Ext.grid.Panel', me.grid(['id', 'name', 'properties'], [
                {text: 'Target group', dataIndex: 'name'},
                {text: 'Properties', dataIndex: 'properties', flex: 2, renderer: function (properties, meta, record) {
                    return plugin ? plugin.describe(record.data) : Hippo.Targeting.encode(Ext.Array.pluck(properties || [], 'name').join(', '));
                }},
                {xtype: 'actioncolumn', width: 30, flex: 0, items: [{icon: me.deleteIconPath, tooltip: 'Delete', handler: function (view, row) {
                    var group = view.getStore().getAt(row).data;
                    Hippo.Targeting.request('DELETE', me.url('/characteristics/' + encodeURIComponent(characteristic.id)),
                        {id: characteristic.id, targetGroups: [{id: group.id}]}, Ext.bind(me.loadCharacteristics, me));
                }}]}
            ], {
                title: icon + Hippo.Targeting.encode(characteristic.id), margin: '0 0 8 0',
                tbar: plugin ? [{text: 'Add target group', handler: function () {
                    me.addTargetGroup(characteristic, plugin);
                }}] : undefined
            }));
            grid.getStore().loadData(characteristic.targetGroups || []);
            panel.add(grid);
        });
    },

    addTargetGroup: function (characteristic, plugin) {
        var me = this;
        me.formWindow('New target group of ' + characteristic.id,
            [{xtype: 'textfield', name: 'name', fieldLabel: 'Name', allowBlank: false}].concat(plugin.getEditorFields()),
            function (values, window) {
                Hippo.Targeting.request('POST', me.url('/characteristics/' + encodeURIComponent(characteristic.id)),
                    {id: characteristic.id, targetGroups: [{name: values.name, properties: plugin.getProperties(values)}]}, function () {
                        window.close();
                        me.loadCharacteristics();
                    });
            });
    },

    // Trends

    createTrendsTab: function () {
        var me = this;
        me.trendsPanel = Ext.create('Ext.panel.Panel', {
            title: 'Trends', autoScroll: true, bodyPadding: 8,
            tbar: [{xtype: 'combobox', itemId: 'range', editable: false, value: 86400000, width: 160,
                store: [[3600000, 'Last hour'], [86400000, 'Last day'], [604800000, 'Last week'], [2592000000, 'Last 30 days']],
                listeners: {select: me.loadTrends, scope: me}}, {text: 'Refresh', handler: me.loadTrends, scope: me}],
            listeners: {activate: me.loadTrends, scope: me}
        });
        return me.trendsPanel;
    },

    loadTrends: function () {
        var me = this, panel = me.trendsPanel, end = Date.now(), range = panel.down('#range').getValue();
        Hippo.Targeting.request('GET', me.url('/trends/facets'), undefined, function (response) {
            var facets = response ? response.data : [], query = {background: {start: end - range, end: end}, facets: {}};
            Ext.Array.each(facets, function (facet) {
                query.facets[facet.id] = {limit: 10};
            });
            Hippo.Targeting.request('POST', me.url('/trends/query'), query, function (result) {
                var data = result && result.data ? result.data.facets || {} : {};
                panel.removeAll();
                Ext.Array.each(facets, function (facet) {
                    var counts = data[facet.id] || {}, chart = panel.add({xtype: 'component', cls: 'eop-chart', margin: '0 0 8 0'});
                    c3.generate({
                        bindto: '#' + chart.getEl().id,
                        data: {columns: [[facet.facetName].concat(Ext.Object.getValues(counts))], type: 'bar'},
                        axis: {x: {type: 'category', categories: Ext.Object.getKeys(counts)}}
                    });
                });
            });
        });
    },

    // Goals

    createGoalsTab: function () {
        var me = this;
        me.goalsGrid = Ext.create('Ext.grid.Panel', me.grid(['id', 'name', 'type', 'targetPage', 'mountId'], [
            {text: 'Name', dataIndex: 'name'},
            {text: 'Type', dataIndex: 'type'},
            {text: 'Target page', dataIndex: 'targetPage'}
        ], {
            title: 'Goals',
            tbar: [{text: 'New page goal', handler: me.addGoal, scope: me}, {text: 'Delete', handler: function () {
                var goal = me.selected(me.goalsGrid);
                if (goal) {
                    Hippo.Targeting.request('DELETE', me.url('/goals/' + encodeURIComponent(goal.id)), undefined, Ext.bind(me.loadGoals, me));
                }
            }}]
        }));
        return me.goalsGrid;
    },

    loadGoals: function () {
        var grid = this.goalsGrid;
        Hippo.Targeting.request('GET', this.url('/goals/'), undefined, function (goals) {
            grid.getStore().loadData(goals || []);
        });
    },

    addGoal: function () {
        var me = this;
        Hippo.Targeting.request('GET', me.url('/channels/'), undefined, function (channels) {
            me.formWindow('New page goal', [
                {xtype: 'textfield', name: 'name', fieldLabel: 'Name', allowBlank: false},
                {xtype: 'combobox', name: 'mountId', fieldLabel: 'Channel', allowBlank: false, editable: false,
                    store: Ext.Array.map(channels || [], function (channel) {
                        return [channel.mountId, channel.name];
                    })},
                {xtype: 'textfield', name: 'targetPage', fieldLabel: 'Target page', allowBlank: false, emptyText: '/news'}
            ], function (values, window) {
                Hippo.Targeting.request('POST', me.url('/goals/'), {type: 'PAGE', name: values.name, mountId: values.mountId,
                    targetPage: values.targetPage}, function () {
                    window.close();
                    me.loadGoals();
                });
            });
        });
    },

    onDestroy: function () {
        clearInterval(this.updater);
        this.callParent(arguments);
    }
});

/** Where the CMS serves the targeting REST and the page editor's persona variants. */
Hippo.Targeting.restUrl = '/cms/_targeting';
Hippo.Targeting.personasUrl = '/cms/page-editor//targeting:targeting/targeting:personas/-/targeting:personas';

/**
 * The CMS user's alter ego: the data of each collector, edited with that collector's plugin, saved, and reset
 * for one collector or all.
 */
Ext.define('Hippo.Targeting.AlterEgoWindow', {
    extend: 'Ext.window.Window',
    title: 'Alter ego',
    cls: 'alter-ego-window',
    width: 560,
    height: 520,
    autoScroll: true,
    closeAction: 'hide',

    initComponent: function () {
        this.collectorPlugins = this.collectorPlugins || {};
        this.bbar = [{text: 'Reset all', handler: function () {
            Hippo.Targeting.request('DELETE', Hippo.Targeting.restUrl + '/alterego/', undefined, Ext.bind(this.load, this));
        }, scope: this}];
        this.callParent(arguments);
        this.on('show', this.load, this);
    },

    load: function () {
        var me = this, collectors = Ext.Object.getKeys(me.collectorPlugins);
        Hippo.Targeting.request('GET', Hippo.Targeting.restUrl + '/alterego/?collectors=' + encodeURIComponent(collectors.join(',')), undefined,
            function (response) {
                me.removeAll();
                Ext.Array.each(response ? response.items : [], function (item) {
                    me.add(me.createCollectorForm(item));
                });
            });
    },

    createCollectorForm: function (item) {
        var me = this, plugin = me.collectorPlugins[item.collectorId];
        return Ext.create('Ext.form.Panel', {
            title: Hippo.Targeting.encode(item.collectorId + (item.altered ? ' (altered)' : '')), bodyPadding: 6, margin: '0 0 6 0',
            items: [{xtype: 'component', html: plugin.describe(item.data || {})}].concat(plugin.getEditorFields(item.data || {})),
            buttons: [{text: 'Save', handler: function (button) {
                var data = plugin.getData(button.up('form').getForm().getValues());
                Hippo.Targeting.request('POST', Hippo.Targeting.restUrl + '/alterego/', {items: [{collectorId: item.collectorId, data: data}]},
                    Ext.bind(me.load, me));
            }}, {text: 'Reset', handler: function () {
                Hippo.Targeting.request('DELETE', Hippo.Targeting.restUrl + '/alterego/' + encodeURIComponent(item.collectorId), undefined,
                    Ext.bind(me.load, me));
            }}]
        });
    }
});

/**
 * The component properties editor of the page editor: the variants named by their personas, a delete tool
 * per variant, and the component's experiment: its state, or a variant and goal to start one with.
 */
Ext.define('Hippo.Targeting.PropertiesEditor', {
    extend: 'Standin.ChannelEditor.ComponentPropertiesEditor',

    setParameters: function (parameters) {
        var me = this, superSetParameters = Standin.ChannelEditor.ComponentPropertiesEditor.prototype.setParameters;
        var ids = Ext.Array.filter(Ext.Object.getKeys(parameters || {}), function (variant) {
            return variant !== '';
        });
        // without the persona names (a user who may not read them) the variants keep their ids
        Ext.Ajax.request({url: Hippo.Targeting.personasUrl + '/componentvariants?locale=' + me.locale, method: 'POST', jsonData: ids,
            headers: {'Accept': 'application/json'}, callback: function (options, success, response) {
                var result = success ? Ext.decode(response.responseText, true) : null;
                me.variantNames = {};
                Ext.Array.each(result && result.data ? result.data : [], function (variant) {
                    me.variantNames[variant.id] = variant.name;
                });
                superSetParameters.call(me, parameters);
            }});
    },

    variantName: function (variant) {
        return (this.variantNames || {})[variant || 'hippo-default'] || this.callParent(arguments);
    },

    variantButtons: function (variant) {
        var me = this;
        return variant ? [{text: 'Remove variant', icon: me.deleteIconPath, cls: 'targeting-delete-button', handler: function () {
            me.variantAdder.removeVariant(me.componentId, variant, Ext.bind(me.load, me));
        }}] : [];
    },

    addItems: function () {
        var me = this, experimentUrl = Hippo.Targeting.restUrl + '/experiments/component/' + encodeURIComponent(me.componentId) + '?locale=' + me.locale;
        var panel = me.add({xtype: 'panel', title: 'Experiment', bodyPadding: 6, cls: 'experiment'});
        Ext.Ajax.request({url: experimentUrl, method: 'GET', headers: {'Accept': 'application/json'}, callback: function (options, success, response) {
            var result = success ? Ext.decode(response.responseText, true) : null;
            if (!result) {
                panel.add({xtype: 'component', cls: 'experiment-error', html: 'The experiment could not be read: '
                    + Hippo.Targeting.encode(response.status + ' ' + (response.statusText || ''))});
            } else if (result.data) {
                me.showExperiment(panel, result.data);
            } else {
                me.newExperiment(panel);
            }
        }});
    },

    showExperiment: function (panel, experiment) {
        var me = this, choices = Ext.Array.map(experiment.variants || [], function (variant) {
            return [variant.variantId, variant.variantName];
        });
        panel.add([{xtype: 'component', cls: 'experiment-state', html: 'State: ' + Hippo.Targeting.encode(experiment.state)},
            {xtype: 'component', html: Ext.Array.map(experiment.variants || [], function (variant) {
                return Hippo.Targeting.encode(variant.variantName) + ': ' + Math.round((variant.confidence || 0) * 100) + '%';
            }).join('<br/>')},
            {xtype: 'combobox', itemId: 'keep', fieldLabel: 'Keep variant', editable: false, store: choices, value: choices.length ? choices[0][0] : null},
            {xtype: 'button', text: 'Complete experiment', handler: function () {
                Hippo.Targeting.request('POST', Hippo.Targeting.restUrl + '/experiments/complete?keepOnlyVariantId='
                    + encodeURIComponent(panel.down('#keep').getValue()), me.componentId, Ext.bind(me.load, me));
            }}]);
    },

    newExperiment: function (panel) {
        var me = this, variants = Ext.Array.map(Ext.Array.filter(me.variants, function (variant) {
            return variant !== '';
        }), function (variant) {
            return [variant, me.variantName(variant)];
        });
        Hippo.Targeting.request('GET', Hippo.Targeting.restUrl + '/goals/', undefined, function (goals) {
            panel.add([{xtype: 'combobox', itemId: 'variant', fieldLabel: 'Variant', editable: false, store: variants},
                {xtype: 'combobox', itemId: 'goal', fieldLabel: 'Goal', editable: false, store: Ext.Array.map(goals || [], function (goal) {
                    return [goal.id, goal.name];
                })},
                {xtype: 'button', text: 'Save experiment', handler: function () {
                    Hippo.Targeting.request('POST', Hippo.Targeting.restUrl + '/experiments/saveExperiment?versionStamp=0', {
                        componentId: me.componentId, variantId: panel.down('#variant').getValue(), goalId: panel.down('#goal').getValue()
                    }, Ext.bind(me.load, me));
                }}]);
        });
    }
});

/** Adds one of the personas that may become a variant to a component. */
Ext.define('Hippo.Targeting.VariantAdder', {
    extend: 'Standin.ChannelEditor.VariantAdder',

    show: function (componentId, callback) {
        var me = this;
        Hippo.Targeting.request('GET', Hippo.Targeting.personasUrl + '/globalvariants?locale=en', undefined, function (response) {
            var combo = Ext.create('Ext.form.field.ComboBox', {fieldLabel: 'Persona', editable: false, width: 360,
                store: Ext.Array.map(response && response.data ? response.data : [], function (persona) {
                    return [persona.id, persona.name];
                })});
            var window = Ext.create('Ext.window.Window', {title: 'Add a variant', modal: true, bodyPadding: 8, items: [combo],
                buttons: [{text: 'Add', handler: function () {
                    if (combo.getValue()) {
                        me.addVariant(componentId, combo.getValue(), callback);
                        window.close();
                    }
                }}]});
            window.show();
        });
    }
});
