INSERT INTO PROJECT VALUES ('Shop', '17.2', 3, '20261201');
INSERT INTO MODEL_ELEMENT VALUES ('m1', 'Shop', 'Package', NULL, NULL),
  ('m2', 'Order', 'Class', 'm1', 'An order of "goods"'), ('m3', 'Customer', 'Class', 'm1', 'Buys goods'),
  ('m4', 'places', 'Association', 'm1', NULL), ('m5', 'Checkout', 'UseCase', NULL, 'Pays');
INSERT INTO DIAGRAM VALUES ('d1', 'Domain', 'ClassDiagram', 'm1', 'p1', 1765000000000, 1765000600000),
  ('d2', 'Use cases', 'UseCaseDiagram', NULL, NULL, 1765000000000, NULL);
INSERT INTO DIAGRAM_ELEMENT VALUES ('e1', 'd1', 'Class', 'm2', NULL, NULL), ('e2', 'd1', 'Class', 'm3', NULL, NULL),
  ('e3', 'd1', 'Association', 'm4', 'e2', 'e1'), ('e4', 'd2', 'UseCase', 'm5', NULL, NULL);
INSERT INTO DIAGRAM_PREVIEW VALUES ('p1', X'89504E470D0A1A0A0000000D49484452000000030000000208020000001216F14D000000104944415478DA63F8CFC000410C70160041D205FB6FF116C70000000049454E44AE426082');
